package com.zaldera.mail.core.api

/**
 * Why a password import failed, as a kind the UI can turn into a sentence.
 */
enum class PasswordProblem {
    /** The export read fine and contained no saved passwords. */
    NO_SAVED_PASSWORDS,

    /** The export is encrypted with a key we don't hold, such as a master password. */
    MASTER_PASSWORD,

    /** No readable login table was found in the export. */
    UNREADABLE,

    /** The OS vault is locked or absent. */
    VAULT_UNAVAILABLE,

    /** Logins decrypted fine but none matched the accounts on this device. */
    NO_MATCH,
}
