package com.zaldera.mail.desktop

// One entry of the tray menu; [separatorBefore] puts a divider above the row.
data class TrayMenuItem(
    val label: String,
    val bold: Boolean = false,
    val separatorBefore: Boolean = false,
    /** Icon name for a row icon, or null for no icon. */
    val iconName: String? = null,
    val action: () -> Unit,
)
