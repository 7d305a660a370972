package com.zaldera.mail.ui.common

/** Result of checking a licence key: nothing entered, a valid key with its holder, or an invalid one. */
sealed interface ProKeyCheck {
    /** No key entered. */
    data object Empty : ProKeyCheck
    /** The key checked out; carries who it is licensed to, if known. */
    data class Valid(val name: String?, val email: String?) : ProKeyCheck
    /** The key was rejected; [kind] describes why. */
    data class Invalid(val kind: String) : ProKeyCheck
}
