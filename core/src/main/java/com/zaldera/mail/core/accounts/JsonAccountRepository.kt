/*
 * Keeps the account list in memory as a StateFlow, read once from a JSON file when the repository
 * is built and written back after each change. Every public mutation passes a pure list transform
 * to mutate, which runs it under a mutex, sorts by order, saves on the IO dispatcher and only then
 * publishes the new list. save writes a sibling temp file and moves it over the target. The
 * companion's encode and decode map accounts to and from JSON, with defaults for optional fields.
 */
package com.zaldera.mail.core.accounts

import com.zaldera.mail.core.api.AccountRepository
import com.zaldera.mail.core.api.SecretVault
import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountColor
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ConnectionSecurity
import com.zaldera.mail.core.model.Identity
import com.zaldera.mail.core.model.IdentityId
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig
import com.zaldera.mail.core.model.ServerProtocol

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * [AccountRepository] sobre un fichero JSON plano.
 *
 * Sólo datos NO secretos. Escritura vía fichero temporal + rename (atómico cuando el sistema
 * de ficheros lo permite).
 */
class JsonAccountRepository(
    private val file: Path,
    private val vault: SecretVault? = null,
) : AccountRepository {

    private val lock = Mutex()
    /**
     * load runs on the constructing thread, so a missing file gives an empty list, while a file
     * that fails to parse throws out of the constructor.
     */
    private val state = MutableStateFlow(load())

    override val accounts: StateFlow<List<Account>> = state.asStateFlow()

    /**
     * Rejects a clash on id or on email, compared ignoring case.
     */
    override suspend fun add(account: Account) = mutate { list ->
        require(list.none { it.id == account.id || it.email.equals(account.email, ignoreCase = true) }) {
            "ya existe una cuenta con ese id o esa dirección: ${account.email}"
        }
        // The new account goes last: with three accounts (orders 0 to 2) it gets order 3.
        list + account.copy(order = list.size)
    }

    override suspend fun update(account: Account) = mutate { list ->
        require(list.any { it.id == account.id }) { "no existe la cuenta ${account.id}" }
        // The caller's order value is kept as given, and because mutate re-sorts by order,
        // changing it here moves the account.
        list.map { if (it.id == account.id) account else it }
    }

    override suspend fun remove(id: AccountId) {
        // Renumbers the remaining accounts from zero, so orders 0, 1, 2 with the middle one
        // removed become 0, 1.
        mutate { list -> list.filterNot { it.id == id }.mapIndexed { i, a -> a.copy(order = i) } }
        // Secrets are cleared only after the file has been written, and only when a vault was
        // supplied.
        vault?.removeAll(id)
    }

    override suspend fun reorder(ids: List<AccountId>) = mutate { list ->
        require(ids.toSet() == list.map { it.id }.toSet()) { "reorder debe contener todas las cuentas" }
        // The position in ids becomes the new order; the set check means every current account
        // must be named.
        ids.mapIndexed { i, id -> list.first { it.id == id }.copy(order = i) }
    }

    /**
     * Replaces an identity with the same id or appends a new one; when the incoming identity is
     * default, every other identity of that account loses the flag.
     */
    override suspend fun upsertIdentity(identity: Identity) = mutate { list ->
        list.map { account ->
            if (account.id != identity.accountId) return@map account
            // invariante: como mucho una identidad por defecto
            val others = account.identities
                .filterNot { it.id == identity.id }
                .map { if (identity.isDefault) it.copy(isDefault = false) else it }
            val exists = account.identities.indexOfFirst { it.id == identity.id }
            // exists indexes the original list, so inserting there restores the old position:
            // updating B in [A, B, C] gives others [A, C], exists 1, result [A, B', C].
            val updated = if (exists >= 0) others.toMutableList().also { it.add(exists, identity) } else others + identity
            account.copy(identities = updated)
        }
    }

    override suspend fun removeIdentity(accountId: AccountId, identityId: IdentityId) = mutate { list ->
        list.map { account ->
            if (account.id != accountId) return@map account
            // The size check runs before filtering, so an account with one identity always fails.
            require(account.identities.size > 1) { "una cuenta necesita al menos una identidad" }
            // If the removed identity was the default, the first one left is promoted: removing
            // default A from [A, B, C] gives [B as default, C].
            val kept = account.identities.filterNot { it.id == identityId }
            // si no queda ninguna por defecto, la primera restante pasa a serlo
            account.copy(identities = if (kept.none { it.isDefault }) listOf(kept.first().copy(isDefault = true)) + kept.drop(1) else kept)
        }
    }

    /**
     * Holding the lock across transform, save and publish keeps concurrent mutations from reading
     * the same snapshot; if save throws, state keeps the previous list.
     */
    private suspend fun mutate(transform: (List<Account>) -> List<Account>) = lock.withLock {
        val next = transform(state.value).sortedBy { it.order }
        withContext(Dispatchers.IO) { save(next) }
        state.value = next
    }

    private fun load(): List<Account> {
        if (!Files.exists(file)) return emptyList()
        val root = Json.parseToJsonElement(Files.readString(file)).jsonObject
        // A file without an "accounts" array also yields an empty list.
        val items = root["accounts"]?.jsonArray ?: return emptyList()
        return items.map { decode(it.jsonObject) }.sortedBy { it.order }
    }

    private fun save(list: List<Account>) {
        val root = buildJsonObject {
            put("version", 1)
            put("accounts", buildJsonArray { list.forEach { add(encode(it)) } })
        }
        Files.createDirectories(file.toAbsolutePath().parent)
        // The temp file sits in the same directory with ".tmp" appended, so the move stays on one
        // file system.
        val tmp = file.resolveSibling(file.fileName.toString() + ".tmp")
        Files.writeString(tmp, prettyJson.encodeToString(JsonElement.serializer(), root))
        try {
            // An atomic replace is tried first; where it is not supported, a plain replacing move
            // is used.
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        private val prettyJson = Json { prettyPrint = true }

        /**
         * Uses the first 13 characters of the UUID string (8 hex digits, a dash, 4 hex digits),
         * giving ids like "acc-1b4e28ba-2fa1".
         */
        fun newAccountId() = AccountId("acc-" + UUID.randomUUID().toString().substring(0, 13))
        fun newIdentityId() = IdentityId("id-" + UUID.randomUUID().toString().substring(0, 13))

        /**
         * Nullable fields are written as JSON null, and no credential is stored here.
         */
        internal fun encode(a: Account): JsonObject = buildJsonObject {
            put("id", a.id.value); put("displayName", a.displayName); put("email", a.email)
            put("color", a.color.name); put("provider", a.provider.name)
            put("incoming", encode(a.incoming)); put("outgoing", encode(a.outgoing))
            put("identities", buildJsonArray {
                a.identities.forEach {
                    add(buildJsonObject {
                        put("id", it.id.value); put("name", it.name); put("email", it.email)
                        put("replyTo", it.replyTo); put("signatureHtml", it.signatureHtml)
                        put("isDefault", it.isDefault)
                    })
                }
            })
            put("order", a.order)
            put("organization", a.organization)
            put("offlineDays", a.offlineDays)
            put("enabled", a.enabled)
        }

        private fun encode(s: ServerConfig): JsonObject = buildJsonObject {
            put("protocol", s.protocol.name); put("host", s.host); put("port", s.port)
            put("security", s.security.name); put("username", s.username); put("auth", s.auth.name)
        }

        /**
         * id, email, incoming, outgoing and identities are required and throw when absent;
         * displayName falls back to email, and an unknown color or provider name falls back to the
         * given default.
         */
        internal fun decode(o: JsonObject): Account = Account(
            id = AccountId(o.str("id")!!),
            displayName = o.str("displayName") ?: o.str("email")!!,
            email = o.str("email")!!,
            color = enumOr(o.str("color"), AccountColor.BLUE),
            provider = enumOr(o.str("provider"), ProviderKind.GENERIC_IMAP),
            incoming = server(o["incoming"]!!.jsonObject),
            outgoing = server(o["outgoing"]!!.jsonObject),
            identities = o["identities"]!!.jsonArray.map {
                val i = it.jsonObject
                Identity(
                    id = IdentityId(i.str("id")!!), accountId = AccountId(o.str("id")!!),
                    name = i.str("name") ?: "", email = i.str("email")!!,
                    replyTo = i.str("replyTo"), signatureHtml = i.str("signatureHtml"),
                    isDefault = i["isDefault"]?.jsonPrimitive?.booleanOrNull ?: false,
                )
            },
            order = o["order"]?.jsonPrimitive?.intOrNull ?: 0,
            organization = o.str("organization"),
            offlineDays = (o["offlineDays"] as? JsonPrimitive)?.intOrNull,
            // sin la propiedad "enabled", la cuenta sigue activa
            enabled = o["enabled"]?.jsonPrimitive?.booleanOrNull ?: true,
        )

        private fun server(o: JsonObject): ServerConfig = ServerConfig(
            protocol = ServerProtocol.valueOf(o.str("protocol")!!),
            host = o.str("host")!!,
            port = o["port"]!!.jsonPrimitive.intOrNull!!,
            security = enumOr(o.str("security"), ConnectionSecurity.SSL_TLS),
            username = o.str("username") ?: "",
            auth = enumOr(o.str("auth"), AuthMethod.PASSWORD),
        )

        /**
         * Returns null for an absent key, a non-primitive value or JSON null; numbers and booleans
         * come back as their text.
         */
        private fun JsonObject.str(k: String): String? {
            val p = this[k] as? JsonPrimitive ?: return null
            return if (p is JsonNull) null else p.contentOrNull
        }

        /**
         * Matches the enum name exactly, case-sensitive, and returns default for null or unknown
         * names.
         */
        private inline fun <reified E : Enum<E>> enumOr(name: String?, default: E): E =
            name?.let { s -> enumValues<E>().firstOrNull { it.name == s } } ?: default
    }
}
