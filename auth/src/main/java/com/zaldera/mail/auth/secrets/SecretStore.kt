package com.zaldera.mail.auth.secrets

/**
 * Almacén de secretos: guarda y devuelve secretos bajo una clave estable.
 */
interface SecretStore {
    /** Guarda o reactualiza `secret` bajo `key`. */
    fun put(key: String, secret: String)

    /** Devuelve el secreto guardado bajo `key`, o `null` si no existe. */
    fun get(key: String): String?

    /** Borra el secreto de `key`. Devuelve `true` si existía. */
    fun delete(key: String): Boolean

    /** Nombre del backend (para diagnósticos). */
    val backendName: String

    /**
     * APP is a compile-time constant, so it can be used in annotations and other constant
     * expressions.
     */
    companion object {
        /** Identificador de la aplicación. */
        const val APP = "com.zaldera.mail"
    }
}
