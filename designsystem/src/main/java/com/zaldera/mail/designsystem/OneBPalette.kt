package com.zaldera.mail.designsystem

import androidx.compose.runtime.Immutable

/**
 * Pair of light and dark color sets.
 */
@Immutable
data class OneBPalette(val light: OneBColors, val dark: OneBColors) {

    companion object {
        /**
         * Shared default built from the OneBColors light and dark sets.
         */
        val Default = OneBPalette(OneBColors.Light, OneBColors.Dark)
    }
}
