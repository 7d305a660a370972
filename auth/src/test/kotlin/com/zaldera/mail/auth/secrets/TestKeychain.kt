package com.zaldera.mail.auth.secrets

/** A keychain in memory for the tests (the app's test keychain is a file: -Donebmail.testKeychain). */
class TestKeychain : SecretStore {
    private val entries = HashMap<String, String>()
    override val backendName = "test keychain"
    override fun put(key: String, secret: String) { entries[key] = secret }
    override fun get(key: String): String? = entries[key]
    override fun delete(key: String): Boolean = entries.remove(key) != null
}
