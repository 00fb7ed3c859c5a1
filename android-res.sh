#!/bin/bash
# Unpacks the Android libraries copied to target/aar: their classes go to target/classes,
# their resources are compiled with the app's by aapt, which writes R for every package.
set -e
T=target; mkdir -p $T/classes $T/libres $T/r
S=(); P=()
for f in $T/aar/*.aar; do
  n=$(basename $f .aar)
  unzip -qo $f classes.jar -d $T/libres/$n 2>/dev/null && unzip -qo $T/libres/$n/classes.jar -d $T/classes
  if unzip -l $f 'res/*' >/dev/null 2>&1 && [ -n "$(unzip -p $f R.txt)" ]; then
    unzip -qo $f 'res/*' AndroidManifest.xml -d $T/libres/$n
    S+=(-S $T/libres/$n/res)
    P+=($(grep -o 'package="[^"]*"' $T/libres/$n/AndroidManifest.xml | cut -d'"' -f2))
  fi
done
for f in $T/aar/*.jar; do unzip -qo $f -d $T/classes; done
# aapt of Debian reads only the older resource syntax
find $T/libres -path '*values*' -name '*.xml' | xargs sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/r -F $T/app.ap_ \
  --extra-packages $(IFS=:; echo "${P[*]}")
javac -nowarn -d $T/classes $(find $T/r -name R.java)
