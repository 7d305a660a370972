package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.ProFeature
import com.zaldera.mail.desktop.pro.AccountApi
import com.zaldera.mail.desktop.pro.DeviceDescription
import com.zaldera.mail.desktop.pro.FileTokenStore
import com.zaldera.mail.desktop.pro.ProManager
import com.zaldera.mail.stubs.licence.LicenceStandIn
import com.zaldera.mail.ui.common.AppPro
import com.zaldera.mail.ui.common.ProFlow
import com.zaldera.mail.ui.common.ProGate
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class ProManagerTest {

    @Test
    fun `licence activation is refused by the licence server and the gate stays shut`() = runBlocking {
        val server = LicenceStandIn().start()
        val scope = CoroutineScope(Dispatchers.Default)
        val dir = Files.createTempDirectory("onebmail-pro")
        try {
            val pro = ProManager(
                dir = dir,
                api = AccountApi(server.baseUrl, "1BMail/0.1.7"),
                scope = scope,
                tokens = FileTokenStore(dir.resolve("device-token")),
                browse = {},
                device = DeviceDescription.detect("0.1.7"),
            )
            AppPro.controller = pro
            pro.activateWithCode()
            val end = withTimeout(20_000) { pro.flow.first { it is ProFlow.Done || it is ProFlow.Failed } }
            assertEquals(ProFlow.Failed("DENIED"), end)
            assertFalse(pro.status.value.active)
            assertFalse(ProGate.allowed(ProFeature.RULES))
        } finally {
            AppPro.controller = null
            scope.cancel()
            server.close()
        }
    }
}
