package com.zaldera.mail.core.model

/** Opaque id for an account. */
@JvmInline
value class AccountId(val value: String) {
    /**
     * Returns the bare value, so templates and logs show the id alone, not "AccountId(value=...)".
     */
    override fun toString(): String = value
}
