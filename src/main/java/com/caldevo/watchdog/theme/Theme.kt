package com.caldevo.watchdog.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

/** Description text. */
val ThemeDes = TextStyle(color = Color(0xFF999999), fontSize = 14.sp)
