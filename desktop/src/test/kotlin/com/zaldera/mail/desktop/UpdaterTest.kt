package com.zaldera.mail.desktop

import com.zaldera.mail.desktop.update.InstallKind
import com.zaldera.mail.desktop.update.Updater
import com.zaldera.mail.stubs.update.UpdateStandIn
import com.zaldera.mail.ui.common.UpdateState
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class UpdaterTest {

    @Test
    fun `an update feed not signed with the maker's key is refused`() = runBlocking {
        val server = UpdateStandIn(version = "9.9.9").start()
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            val updater = Updater(
                kind = InstallKind.RPM,
                currentVersion = "0.1.7",
                feedUrl = server.feedUrl,
                dir = Files.createTempDirectory("onebmail-updates"),
                scope = scope,
                autoCheck = { true },
                language = { "en" },
            )
            updater.runCheck(userInitiated = true)
            val state = assertIs<UpdateState.Failed>(updater.state.value)
            assertEquals("BAD_SIGNATURE", state.kind)
        } finally {
            scope.cancel()
            server.close()
        }
    }
}
