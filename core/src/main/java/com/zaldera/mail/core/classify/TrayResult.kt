package com.zaldera.mail.core.classify

import com.zaldera.mail.core.model.ReceiptKind
import com.zaldera.mail.core.model.Tray

/** Where a message goes, the kind when it is a receipt, the evidence, and the lifted total line. */
data class TrayResult(
    val tray: Tray,
    val kind: ReceiptKind? = null,
    val why: List<TrayReason> = emptyList(),
    val amount: String? = null,
)
