/*
 * Pairs a toast button's label with the callback run on click.
 */
package com.zaldera.mail.designsystem

public data class ToastAction(val label: String, val onClick: () -> Unit)
