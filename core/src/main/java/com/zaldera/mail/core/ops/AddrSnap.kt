/*
 * Converts addresses to and from a serializable snapshot holding just an email and an optional
 * name.
 */
package com.zaldera.mail.core.ops

import com.zaldera.mail.core.model.Address
import kotlinx.serialization.Serializable

/** Serializable address snapshot (core/model `Address` mirror). */
@Serializable
data class AddrSnap(val email: String, val name: String? = null) {
    fun toModel() = Address(email, name)

    companion object {
        // A round trip keeps both fields, so a null name stays null.
        fun of(a: Address) = AddrSnap(a.email, a.name)
    }
}
