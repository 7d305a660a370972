package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.ThemeMode
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class JsonSettingsTest {

    @Test
    fun `settings are written to settings json and a broken file is moved aside`() = runBlocking {
        val dir = Files.createTempDirectory("onebmail-settings")
        val file = dir.resolve("settings.json")
        Files.writeString(file, "{ not json")

        val settings = JsonSettings(file)
        assertEquals(ThemeMode.SYSTEM, settings.values.value.theme)
        assertEquals("{ not json", Files.readString(dir.resolve("settings.json.bad")))

        settings.update { it.copy(theme = ThemeMode.DARK) }
        settings.close()
        assertTrue(Files.readString(file).contains("\"theme\": \"DARK\""))
        assertEquals(ThemeMode.DARK, JsonSettings(file).values.value.theme)
    }
}
