package com.zaldera.mail.core.api

/** The state of the vault. */
public enum class VaultState {
    OPENING,

    UNLOCKED,

    /**
     * A vault exists but stays locked until the master password is given.
     */
    NEEDS_MASTER_PASSWORD,

    /** No vault exists yet. */
    NEEDS_SETUP,

    /** A vault exists but its key is unavailable. */
    KEY_LOST,
}
