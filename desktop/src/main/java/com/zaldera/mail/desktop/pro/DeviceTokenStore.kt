package com.zaldera.mail.desktop.pro

/**
 * Almacén del token de este equipo.
 */
interface DeviceTokenStore {
    /**
     * Null means no token is stored for this device.
     */
    suspend fun get(): String?
    suspend fun put(token: String)
    suspend fun remove()
}
