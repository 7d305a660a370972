package com.zaldera.mail.ui.resources

import kotlinx.coroutines.runBlocking
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import kotlin.test.Test
import kotlin.test.assertEquals

class StringsTest {

    // The rules import toast (ImportRules.kt) reads its texts this way.
    @Test
    fun `a string and a plural come out with their arguments`() = runBlocking {
        assertEquals(
            "Accounts not set up here were skipped: Work, Home.",
            getString(Res.string.pf4_import_skipped, "Work, Home"),
        )
        assertEquals("Imported 1 rule from Thunderbird", getPluralString(Res.plurals.pf4_imported, 1, 1))
        assertEquals("Imported 3 rules from Thunderbird", getPluralString(Res.plurals.pf4_imported, 3, 3))
    }
}
