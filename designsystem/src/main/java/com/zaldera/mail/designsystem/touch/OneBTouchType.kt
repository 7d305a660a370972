/*
 * Builds a complete set of named Compose text styles for the touch UI from a single font family.
 * The data class only holds the styles, and the companion factory `create` fills it. Every role
 * gets the same family and line-height alignment, and differs only in size, line height, weight
 * and letter spacing. `@Immutable` tells Compose that an instance never changes after it is built.
 */
package com.zaldera.mail.designsystem.touch

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.sp

/**
 * 1B Touch type roles.
 */
@Immutable
data class OneBTouchType(
    val sender: TextStyle,
    val subject: TextStyle,
    val preview: TextStyle,
    val time: TextStyle,
    val listTitle: TextStyle,
    val hint: TextStyle,
    val pivot: TextStyle,
    val section: TextStyle,
    val conversationTitle: TextStyle,
    val body: TextStyle,
    val messageSender: TextStyle,
    val messageSenderCollapsed: TextStyle,
    val messageMeta: TextStyle,
    val button: TextStyle,
    val chip: TextStyle,
    val navLabel: TextStyle,
    val drawerItem: TextStyle,
    val accountName: TextStyle,
    val accountEmail: TextStyle,
    val banner: TextStyle,
    val attachmentName: TextStyle,
    val attachmentSize: TextStyle,
    val searchPill: TextStyle,
    val input: TextStyle,
    val inputLabel: TextStyle,
    val settingsTitle: TextStyle,
    val settingsSubtitle: TextStyle,
    val fab: TextStyle,
    val badge: TextStyle,
    val title2: TextStyle,
    val title1: TextStyle,
    val dialogTitle: TextStyle,
) {
    companion object {
        /**
         * Each call builds new `TextStyle` objects. Because this is a data class and `TextStyle`
         * compares by value, two results made from the same family are equal.
         */
        fun create(family: FontFamily): OneBTouchType {
            // All roles share this one `LineHeightStyle`. It centres the glyphs within the extra
            // line height and trims nothing, so the leading stays above the first line and below
            // the last.
            val lh = LineHeightStyle(
                alignment = LineHeightStyle.Alignment.Center,
                trim = LineHeightStyle.Trim.None,
            )
            // This local helper takes size and line height in sp, with weight defaulting to Normal
            // and tracking to 0. For example, `listTitle` `s(24f, 32f, Bold, -0.2f)` gives 24.sp
            // text on 32.sp lines. The 8sp of leading is split 4 above and 4 below, and letters
            // are pulled 0.2.sp closer.
            fun s(
                size: Float,
                line: Float,
                weight: FontWeight = FontWeight.Normal,
                tracking: Float = 0f,
            ) = TextStyle(
                fontFamily = family,
                fontSize = size.sp,
                lineHeight = line.sp,
                fontWeight = weight,
                letterSpacing = tracking.sp,
                lineHeightStyle = lh,
            )
            // In every entry the line height is greater than the font size, for example 15 on 23
            // for `body`. Negative tracking appears only on `listTitle`, `conversationTitle` and
            // `title1`, so `title2` matches `listTitle` in size and weight but not in spacing.
            // Roles with equal numbers, such as `subject` and `preview`, are separate values, so
            // editing one leaves the other unchanged.
            return OneBTouchType(
                sender                = s(16f, 22f),
                subject               = s(14f, 20f),
                preview               = s(14f, 20f),
                time                  = s(13f, 18f),
                listTitle             = s(24f, 32f, FontWeight.Bold, tracking = -0.2f),
                hint                  = s(13f, 18f),
                pivot                 = s(15f, 20f, FontWeight.Medium),
                section               = s(13f, 18f, FontWeight.SemiBold),
                conversationTitle     = s(22f, 29f, FontWeight.Bold, tracking = -0.15f),
                body                  = s(15f, 23f),
                messageSender         = s(15.5f, 21f, FontWeight.Bold),
                messageSenderCollapsed = s(14.5f, 20f, FontWeight.SemiBold),
                messageMeta           = s(13f, 18f),
                button                = s(15f, 20f, FontWeight.SemiBold),
                chip                  = s(13f, 18f, FontWeight.Medium),
                navLabel              = s(12f, 16f, FontWeight.Medium),
                drawerItem            = s(15f, 20f, FontWeight.Medium),
                accountName           = s(15f, 20f, FontWeight.Bold),
                accountEmail          = s(12.5f, 16f),
                banner                = s(13.5f, 18f),
                attachmentName        = s(13.5f, 18f, FontWeight.Medium),
                attachmentSize        = s(12f, 16f),
                searchPill            = s(15f, 20f),
                input                 = s(16f, 22f),
                inputLabel            = s(13f, 18f, FontWeight.SemiBold),
                settingsTitle         = s(15f, 20f, FontWeight.Medium),
                settingsSubtitle      = s(13f, 18f),
                fab                   = s(16f, 20f, FontWeight.SemiBold),
                badge                 = s(12f, 16f, FontWeight.SemiBold),
                title2                = s(24f, 32f, FontWeight.Bold),
                title1                = s(28f, 36f, FontWeight.Bold, tracking = -0.3f),
                dialogTitle           = s(20f, 28f, FontWeight.Bold),
            )
        }
    }
}
