package com.zaldera.mail.core.model

/** Bucket for the Receipts tray. */
enum class ReceiptKind { ORDER, SHIPPING, BILL, BANK, BOOKING, SECURITY, OTHER }
