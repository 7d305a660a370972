/*
 * Lists the window control buttons a layout can place.
 */
package com.zaldera.mail.designsystem

public enum class WindowButton {
  Minimize,
  Maximize,
  Close,
}
