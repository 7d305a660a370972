/*
 * Bundles a nullable AWT Window with an InAppPickerHost in one value.
 */
package com.zaldera.mail.ui.common

import java.awt.Window

class PickerParent(
  val window: Window?,
  val host: InAppPickerHost,
)
