package com.zaldera.mail.designsystem

import androidx.compose.runtime.Immutable

@Immutable
public data class WindowButtonLayout(
  val left: List<WindowButton>,
  val right: List<WindowButton>,
) {
  /** true si los botones van solo a la izquierda. */
  val isLeft: Boolean
    get() = left.isNotEmpty() && right.isEmpty()

  public companion object {
    /** Botones a la derecha: minimizar, maximizar, cerrar. */
    public val Default: WindowButtonLayout =
      WindowButtonLayout(
        left = emptyList(),
        right = listOf(WindowButton.Minimize, WindowButton.Maximize, WindowButton.Close),
      )
  }
}
