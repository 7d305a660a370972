@file:JvmName("FilePickersKt")

package com.zaldera.mail.ui.common

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** Ventana padre para los selectores de archivos. */
val LocalPickerParent: ProvidableCompositionLocal<PickerParent?> = staticCompositionLocalOf { null }
