package com.zaldera.mail.core.importer

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Lector de los **archivos JSON** del nuevo Outlook para Windows.
 *
 * - **`UserSettings.json`** — solo cuentan los correos que cuelgan de claves de
 *   cuenta/identidad.
 * - **`AccountLocalBackup.json`** — todo el archivo se trata como zona de cuentas.
 *
 * ## Identidad de cada cuenta
 *
 * El tipo de cuenta se saca MIRANDO las claves de tipo/proveedor que rodean a
 * cada correo, nunca por prefijo. Si no hay pistas claras, queda [Kind.UNKNOWN].
 */
object NewOutlookAccounts {

    /** Los dos archivos donde vive la identidad. */
    val FILES = listOf("UserSettings.json", "AccountLocalBackup.json")

    /** Tope por archivo. */
    private const val MAX_BYTES = 8L * 1024 * 1024

    /** Una cuenta hallada: su correo y lo mejor que se sabe de ella. */
    data class Found(val email: String, val kind: Kind, val displayName: String?)

    enum class Kind { UNKNOWN, GOOGLE, MICROSOFT_PERSONAL, MICROSOFT_WORK, ICLOUD, YAHOO, IMAP, POP }

    /** Resultado del escaneo de los archivos JSON. */
    data class Scan(
        val folder: Boolean,
        val filesRead: List<String>,
        val accounts: List<Found>,
        val problem: String? = null,
    ) {
        companion object { val NONE = Scan(folder = false, filesRead = emptyList(), accounts = emptyList()) }
    }

    /** Tolerante: ignora claves desconocidas y admite JSON laxo. */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Lee los JSON de la carpeta y devuelve las cuentas encontradas. */
    fun read(olk: Path?): Scan {
        // A missing or non-directory path gives folder=false. A folder with neither file gives
        // folder=true and empty lists.
        if (olk == null || !Files.isDirectory(olk)) return Scan.NONE
        val filesRead = mutableListOf<String>()
        val problems = mutableListOf<String>()
        val out = linkedMapOf<String, Found>()
        for (name in FILES) {
            val f = olk.resolve(name)
            if (!Files.isRegularFile(f)) continue
            try {
                // An oversized file is reported but never read, and it is not listed in filesRead.
                if (Files.size(f) > MAX_BYTES) { problems.add("$name: demasiado grande"); continue }
                // Se lee como UTF-8 y se quita el BOM si lo hay.
                val text = Files.readAllBytes(f).toString(Charsets.UTF_8).removePrefix("\uFEFF")
                // A file is listed before parsing, so a parse failure leaves it in both filesRead
                // and problems.
                filesRead.add(name)
                // Recorrido GENÉRICO y tolerante: en vez de un modelo rígido, se
                // buscan correos donde hay identidad (claves de cuenta) + las pistas
                // de tipo que rodean a cada uno.
                collect(json.parseToJsonElement(text), inAccounts = name != "UserSettings.json", out = out)
            } catch (e: Exception) {
                // Only the exception class name is recorded, never its message.
                problems.add("$name: ${e.javaClass.simpleName}")
            }
        }
        // problem stays null when nothing failed.
        return Scan(folder = true, filesRead = filesRead, accounts = out.values.toList(), problem = problems.takeIf { it.isNotEmpty() }?.joinToString("; "))
    }

    // ── Identidad por RECORRER, no por modelo ────────────────────────────────

    /** Claves que abren una rama de cuentas/identidades: todo lo que cuelga de
     *  ellas se trata como identidad. */
    private val ACCOUNT_BRANCH = Regex("(?i)identit|account")

    /** Pista de TIPO de cuenta: claves de tipo/proveedor (exactas o acabadas en
     *  `type`, `provider` o `protocol`) cuyo valor de texto indica el tipo. */
    private val HINT_KEY = Regex("(?i)^(type|kind|provider|protocol|authority|source|service|accounttype|accountkind|providertype|protocoltype|accountprovider|accountsource|identityprovider|idp|cloud|environment|tenanttype|mailboxtype|connectedaccounttype|accounttypestring)$|type$|provider$|protocol$")

    /** Campo donde vive el **nombre para mostrar** (`DisplayName`, `Name`…). */
    private val NAME_KEY = Regex("(?i)^(displayname|display_name|name|friendlyname|username|fullname)$")

    /** Recorrido genérico que junta las CUENTAS sin modelo rígido. Dos rutas de
     *  identidad:
     *  - **clave-correo**: las pistas de tipo se piden al VALOR-objeto de la clave
     *    y al objeto PADRE, y el nombre al VALOR-objeto.
     *  - **correo-como-valor**: sus pistas y su nombre salen de los demás campos
     *    del MISMO objeto donde está el valor-correo.
     *  Dentro de una zona de cuentas, las cadenas que parecen JSON se parsean y se
     *  recorren también. Profundidad máxima: 40. */
    @Suppress("CyclomaticComplexMethod", "LoopWithTooManyJumpStatements")
    private fun collect(e: JsonElement, inAccounts: Boolean, out: MutableMap<String, Found>, depth: Int = 0) {
        // Anything nested deeper than 40 levels is skipped without a problem being recorded.
        if (depth > 40) return
        when (e) {
            is JsonObject -> for ((k, v) in e) {
                // Once a key matches, the flag passes to every descendant. For
                // AccountLocalBackup.json it is already true at the root.
                val branch = inAccounts || ACCOUNT_BRANCH.containsMatchIn(k)
                // When the email is a key, kind hints come from its object value and from the
                // object holding the key. The name comes only from the value.
                if (branch && k.isEmail()) {
                    add(out, k, hintsOf(v as? JsonObject, e), nameOf(v as? JsonObject))
                }
                // When the email is a value, hints and name come from its sibling fields. The
                // email itself is never a hint, because hintsOf drops email-shaped values.
                if (branch && v is JsonPrimitive && v.isString && v.content.isEmail()) {
                    add(out, v.content, hintsOf(e, null), nameOf(e))
                }
                collect(v, branch, out, depth + 1)
            }
            is JsonArray -> e.forEach { item ->
                if (inAccounts && item is JsonPrimitive && item.isString && item.content.isEmail()) {
                    // Bare emails in a list have no surrounding fields, so they start as UNKNOWN
                    // until another sighting supplies a kind.
                    add(out, item.content, emptyList(), null)
                }
                collect(item, inAccounts, out, depth + 1)
            }
            is JsonPrimitive -> {
                // Objetos o listas guardados como CADENA JSON: se parsean y se
                // vuelve a buscar el correo dentro; si no es JSON válido, se ignora.
                if (inAccounts && e.isString) {
                    val t = e.content.trim()
                    // Only bracketed strings are parsed. The nested walk still adds one to depth,
                    // so strings that contain JSON strings cannot recurse past the limit.
                    if ((t.startsWith("{") && t.endsWith("}")) || (t.startsWith("[") && t.endsWith("]"))) {
                        runCatching { json.parseToJsonElement(t) }
                            .getOrNull()?.let { collect(it, inAccounts = true, out = out, depth = depth + 1) }
                    }
                }
            }
            JsonNull -> Unit
        }
    }

    /** Parsea UN texto JSON con la MISMA regla de identidad. */
    fun parse(text: String, inAccounts: Boolean = false): List<Found> {
        val out = linkedMapOf<String, Found>()
        // Invalid JSON throws to the caller here, unlike read().
        collect(json.parseToJsonElement(text), inAccounts, out)
        return out.values.toList()
    }

    /**
     * Solo la estructura de claves (NUNCA valores). Aplana el JSON en rutas tipo
     * `/Accounts[0]/<correo>/GidCuentaString = texto(5)`.
     * Camina el MISMO árbol que la extracción (incluidos los JSON anidados como
     * cadena) pero sin convertir nada a clase.
     */
    fun keySkeleton(text: String, maxLines: Int = 400): List<String> {
        val out = mutableListOf<String>()
        runCatching { keySkeletonWalk(out, maxLines, json.parseToJsonElement(text.removePrefix("\uFEFF")), "", 0) }
            .onFailure { out.add("JSON no válido: ${it.javaClass.simpleName}") }
        return out
    }

    /** Tipo de un valor SIN su contenido (solo forma, nunca el dato). */
    private fun keySkeletonKind(v: JsonElement): String = when (v) {
        is JsonObject -> "objeto(${v.size})"
        is JsonArray -> "lista(${v.size})"
        // JsonNull is itself a JsonPrimitive, so this branch must stay above the primitive one or
        // nulls would be reported as "número/booleano".
        JsonNull -> "null"
        is JsonPrimitive -> when {
            !v.isString -> "número/booleano"
            v.content.isEmail() -> "texto: correo"
            v.content.trim().let { (it.startsWith("{") && it.endsWith("}")) || (it.startsWith("[") && it.endsWith("]")) } -> "texto: JSON"
            else -> "texto(${v.content.length})"
        }
    }

    /** Recorrido para [keySkeleton]. Objeto → una línea por clave (la clave de
     *  correo se anonimiza a `<correo>`); array → solo los tres primeros. El JSON
     *  anidado (cadena) se aplana con sufijo `{json}`. Tope de líneas y profundidad. */
    private fun keySkeletonWalk(out: MutableList<String>, maxLines: Int, e: JsonElement, path: String, depth: Int) {
        // The line cap is checked when each walk starts and before each object key is added.
        if (out.size >= maxLines || depth > 12) return
        when (e) {
            is JsonObject -> for ((k, v) in e) {
                if (out.size >= maxLines) return
                // Email keys are masked, and values are only described by type and size.
                val seg = if (k.isEmail()) "<correo>" else k
                val p = "$path/$seg"
                out.add("$p = ${keySkeletonKind(v)}")
                keySkeletonWalk(out, maxLines, v, p, depth + 1)
                if (v is JsonPrimitive && v.isString && keySkeletonKind(v) == "texto: JSON") {
                    runCatching { json.parseToJsonElement(v.content) }.getOrNull()
                        ?.let { keySkeletonWalk(out, maxLines, it, "$p{json}", depth + 1) }
                }
            }
            is JsonArray -> e.take(3).forEachIndexed { i, v ->
                out.add("$path[$i] = ${keySkeletonKind(v)}")
                // Only the first three elements are walked, which is enough to show the shape of a
                // list.
                keySkeletonWalk(out, maxLines, v, "$path[$i]", depth + 1)
            }
            else -> Unit
        }
    }

    private val EMAIL = Regex("^[A-Za-z0-9._%+'\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*\\.[A-Za-z]{2,}$")
    /**
     * The length check uses the untrimmed string, but the pattern is matched against the trimmed
     * one.
     */
    private fun String.isEmail(): Boolean = length in 6..254 && EMAIL.matches(trim())

    /** Pistas de tipo HALLADAS: los CAMPOS de tipo/proveedor del objeto y de su
     *  padre. Solo claves típicas de tipo/proveedor, nunca un valor arbitrario: si
     *  no hay ninguna, el tipo queda AUSENTE ([Kind.UNKNOWN]). */
    private fun hintsOf(obj: JsonObject?, parent: JsonObject?): List<String> =
        listOfNotNull(obj, parent).flatMap { o -> o.entries
            .filter { (k, v) -> HINT_KEY.containsMatchIn(k) && v is JsonPrimitive && v.isString && !v.content.isEmail() }
            .map { (_, v) -> (v as JsonPrimitive).content } }

    /** Nombre para mostrar del objeto-cuenta (su `DisplayName`), si lo trae. */
    private fun nameOf(obj: JsonObject?): String? =
        obj?.entries?.firstOrNull { (k, v) -> NAME_KEY.matches(k) && v is JsonPrimitive && v.isString && v.content.isNotBlank() && !v.content.isEmail() }
            ?.let { (it.value as JsonPrimitive).content.trim() }

    /** Añade una cuenta deduplicando por correo (sin distinguir mayúsculas). Un
     *  tipo ya conocido no se pisa, y el primer nombre hallado se conserva. */
    private fun add(out: MutableMap<String, Found>, rawEmail: String, hints: List<String>, name: String?) {
        val email = rawEmail.trim()  // 'rawEmail' puede venir con un espacio suelto
        val key = email.lowercase()
        val kind = kindOf(hints)
        // Entries are keyed by the lowercased email, and the casing seen first is kept. A later
        // sighting can only fill in a kind that is still UNKNOWN or a name that is still null.
        out[key] = out[key]?.let {
            it.copy(
                kind = if (it.kind == Kind.UNKNOWN) kind else it.kind,
                displayName = it.displayName ?: name,
            )
        } ?: Found(email, kind, name)
    }

    /** Tipo desde las pistas halladas, buscando palabras completas. Lo que no sea
     *  reconocible queda [Kind.UNKNOWN]. */
    @Suppress("ComplexCondition")
    internal fun kindOf(hints: List<String>): Kind {
        // Hints are joined with spaces so each one keeps its own word boundaries. Lowercasing lets
        // the boundary class list only lowercase letters.
        val h = hints.joinToString(" ").lowercase()
        return when {
            h.isBlank() -> Kind.UNKNOWN
            h.hasAny("gmail", "google", "googleapps", "gsuite", "workspace") -> Kind.GOOGLE
            h.hasAny("icloud", "apple", "me.com") -> Kind.ICLOUD
            h.hasAny("yahoo", "aol") -> Kind.YAHOO
            // Order matters because the first match wins. POP is tested before IMAP, and every
            // provider before the Microsoft groups. For example, hints "IMAP" and "outlook.com"
            // give "imap outlook.com", which yields IMAP, not MICROSOFT_PERSONAL.
            h.hasAny("pop", "pop3") -> Kind.POP
            h.hasAny("imap") -> Kind.IMAP
            h.hasAny("msa", "consumer", "consumers", "outlook.com", "hotmail", "live", "msn", "outlookcom", "personal") -> Kind.MICROSOFT_PERSONAL
            h.hasAny("aad", "entra", "organization", "organizations", "work", "school", "exchange", "office365", "o365", "m365", "microsoft365", "enterprise", "business") -> Kind.MICROSOFT_WORK
            else -> Kind.UNKNOWN
        }
    }

    /**
     * A word counts only when it is bounded by the text edge or a character outside a-z and 0-9.
     * So "pop" does not match inside "pop3" or "popular", which is why "pop3" is listed
     * separately. Dotted words like "me.com" still match whole.
     */
    private fun String.hasAny(vararg w: String): Boolean =
        w.any { Regex("(^|[^a-z0-9])${Regex.escape(it)}($|[^a-z0-9])").containsMatchIn(this) }
}
