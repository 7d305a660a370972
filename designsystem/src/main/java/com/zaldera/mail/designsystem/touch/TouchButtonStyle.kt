/*
 * Lists the four styles a touch button can take.
 */
package com.zaldera.mail.designsystem.touch

enum class TouchButtonStyle {
    Primary,
    Standard,
    Subtle,
    Danger,
}
