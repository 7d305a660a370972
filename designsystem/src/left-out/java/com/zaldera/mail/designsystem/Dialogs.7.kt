package com.zaldera.mail.designsystem

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

@Composable
fun <T> OneBDialogHost(
    value: T?,
    content: @Composable (T) -> Unit,
) {
    // Nothing is shown while there is no value, so content never gets a null.
    val shown = value ?: return
    // The dismiss callback does nothing, so back presses and outside taps leave the dialog open.
    // It goes away only when value becomes null or this host leaves composition.
    Dialog(onDismissRequest = {}) { content(shown) }
}

/** Body of the alert dialog: a full-width column, indented at the start by the
 * token's body indent when [ic] != null. */
@Composable
private fun OneBAlertDialogBody(
    ic: ImageVector?,
    t: OneBDialogTokens,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(start = if (ic != null) t.bodyIndent else 0.dp),
    ) {
        content()
    }
}
