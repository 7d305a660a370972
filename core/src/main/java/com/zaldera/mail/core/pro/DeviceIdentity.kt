package com.zaldera.mail.core.pro

import com.fsck.k9.mail.internet.MimeUtility
import java.io.File
import java.net.InetAddress
import java.util.UUID

/**
 * Stable per-device id + human name, from "device-id" in the given data dir. Generated on first use, or when the
 * stored id is missing or invalid.
 */
data class DeviceIdentity(val id: String, val name: String) {

    /** The header value: `<id>; name="<encoded display>"`. */
    fun header(): String = "$id; name=\"${ProMime.encodeHeader(name.replace("\"", "'"))}\""

    companion object {
        fun load(dataDir: File, name: String = defaultName()): DeviceIdentity {
            val f = File(dataDir, "device-id")
            var id = runCatching { f.readText().trim() }.getOrNull()
            // Ids must be 8 to 64 letters, digits or hyphens; a missing, unreadable or malformed
            // file gets a fresh random UUID.
            if (id == null || !id.matches(Regex("[A-Za-z0-9-]{8,64}"))) {
                id = UUID.randomUUID().toString()
                // Write failures are ignored, so the new id lasts only this run and is regenerated
                // on the next load.
                runCatching {
                    dataDir.mkdirs()
                    f.writeText(id)
                }
            }
            return DeviceIdentity(id, name)
        }

        /**
         * Only the host label before the first dot is kept; a blank result falls back to "1B
         * Mail".
         */
        fun defaultName(): String = (System.getenv("COMPUTERNAME")
            ?: System.getenv("HOSTNAME")
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull())
            ?.substringBefore('.')?.ifBlank { null } ?: "1B Mail"

        /**
         * Split a device header value `<id>; name="<display>"`, MIME-decoding the display name. The
         * name is best-effort: an id-only value yields name == null, never a crash.
         */
        fun parseHeader(v: String?): Pair<String, String?>? {
            val t = v?.trim() ?: return null
            if (t.isEmpty()) return null
            val id = t.substringBefore(';').trim()
            val display = Regex("name=\"([^\"]*)\"").find(t)?.groupValues?.get(1)?.let { MimeUtility.unfoldAndDecode(it) }
            return id to display
        }
    }
}
