package com.zaldera.mail.desktop

import com.zaldera.mail.ui.main.AppCommand
import com.zaldera.mail.ui.main.AppCommands
import com.zaldera.mail.ui.main.ComposePrefill
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.flow.MutableSharedFlow

class SingleInstanceTest {

    @Test
    fun `a second start forwards its mailto to the first, which opens compose`() {
        val dataDir = Files.createTempDirectory("onebmail-instance")
        val first = assertIs<SingleInstance.Result.Primary>(SingleInstance.acquire(dataDir, emptyList()))
        val commands = AppCommands()
        val front = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
        val received = java.util.concurrent.CountDownLatch(1)
        first.instance.listen { forwardToWindow(it, commands, front); received.countDown() }
        try {
            val second = SingleInstance.acquire(dataDir, listOf("mailto:bob@example.com?subject=Lunch&body=At%20one"))
            assertEquals(SingleInstance.Result.Forwarded, second)
            received.await(5, java.util.concurrent.TimeUnit.SECONDS)
            assertEquals(
                listOf<AppCommand>(AppCommand.Compose(ComposePrefill(to = listOf("bob@example.com"), subject = "Lunch", body = "At one"))),
                commands.attach(),
            )
        } finally {
            first.instance.close()
        }
    }
}
