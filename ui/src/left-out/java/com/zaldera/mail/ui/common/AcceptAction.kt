/*
 * Wraps one call to pickerDialogAccept as a no-argument function object, capturing every argument
 * it needs when the object is constructed.
 */
package com.zaldera.mail.ui.common

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.nio.file.Path

private class AcceptAction(
    private val save: Boolean,
    private val onDone: (List<Path>) -> Unit,
    private val folder: Boolean,
    private val selected: SnapshotStateList<Path>,
    private val nameState: MutableState<String>,
    private val dirState: MutableState<Path>,
    private val confirmState: MutableState<Path?>,
) : () -> Unit {
    /**
     * Each call passes the same captured state holders, so it acts on whatever values they hold at
     * that moment.
     */
    override fun invoke() = pickerDialogAccept(save, onDone, folder, selected, nameState, dirState, confirmState)
}
