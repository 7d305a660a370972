package com.zaldera.mail.store

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestOutputStream
import java.security.MessageDigest

/**
 * Content-addressed blob storage. Layout: root/ab/cd… where the file name is the
 * hex SHA-256 of the content.
 */
class BlobStore(val root: Path) {
    /**
     * Creating the root up front means every later path sits under an existing directory.
     */
    init { Files.createDirectories(root) }

    fun path(hash: String): Path {
        // The first two hex characters name the directory and the rest name the file, so "abcd…"
        // maps to root/ab/cd…. A hash under two characters throws.
        val dir = root.resolve(hash.substring(0, 2))
        return dir.resolve(hash.substring(2))
    }

    /** Writes [input] to a temp file, hashes it, then atomically moves into place. Returns the hash. */
    fun put(input: InputStream): String {
        val tmpDir = root.resolve("tmp").also { Files.createDirectories(it) }
        // Keeping the temp file under root keeps the move on one file store, which ATOMIC_MOVE
        // needs.
        val tmp = Files.createTempFile(tmpDir, "in", ".part")
        try {
            val md = MessageDigest.getInstance("SHA-256")
            DigestOutputStream(Files.newOutputStream(tmp), md).use { out -> input.copyTo(out, 65536) }
            // Each byte becomes two lowercase hex digits, so a SHA-256 hash is 64 characters.
            val hash = md.digest().joinToString("") { "%02x".format(it) }
            val dest = path(hash)
            // An existing file holds identical content, so the new copy is dropped and only the
            // hash is returned.
            if (!Files.exists(dest)) {
                Files.createDirectories(dest.parent)
                Files.move(tmp, dest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            }
            return hash
        } finally {
            // After a successful move the temp file is gone; this only clears duplicates and
            // failed writes.
            Files.deleteIfExists(tmp)
        }
    }

    fun putText(text: String): String = put(text.byteInputStream(Charsets.UTF_8))

    fun readText(hash: String): String? {
        val p = path(hash)
        // Files.readString decodes as UTF-8, matching putText.
        return if (Files.exists(p)) Files.readString(p) else null
    }

    fun delete(hash: String) { Files.deleteIfExists(path(hash)) }

    companion object {
        /** Size threshold of 128 KiB. */
        const val INLINE_LIMIT = 128 * 1024
    }
}
