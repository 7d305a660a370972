/*
 * Names three styles of window controls: Windows, Gnome or neutral.
 */
package com.zaldera.mail.designsystem

public enum class WindowControlsKind {
  Windows,
  Gnome,
  Neutral,
}
