package com.zaldera.mail.desktop

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AppLogTest {

    @Test
    fun `log lines have addresses and tokens redacted`() {
        val dir = Files.createTempDirectory("onebmail-log")
        AppLog.init(dir)
        AppLog.info("login alice@example.com with password=hunter2 and Bearer ya29.a0AfH6SMBx1234567890")

        val log = Files.readString(dir.resolve("1bmail.log"))
        assertTrue(log.contains("login <correo> with password=<oculto> and Bearer <oculto>"), log)
        assertFalse(log.contains("alice@example.com") || log.contains("hunter2") || log.contains("ya29."))
    }

    @Test
    fun `rotation keeps three archives`() {
        val dir = Files.createTempDirectory("onebmail-log")
        Files.writeString(dir.resolve("1bmail.log.1"), "one")
        Files.writeString(dir.resolve("1bmail.log.2"), "two")
        Files.writeString(dir.resolve("1bmail.log"), "x".repeat(1_048_577))
        AppLog.init(dir)

        assertEquals("two", Files.readString(dir.resolve("1bmail.log.3")))
        assertEquals("one", Files.readString(dir.resolve("1bmail.log.2")))
        assertEquals(1_048_577L, Files.size(dir.resolve("1bmail.log.1")))
    }
}
