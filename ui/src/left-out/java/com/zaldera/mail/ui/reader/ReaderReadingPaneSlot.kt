package com.zaldera.mail.ui.reader

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zaldera.mail.ui.main.ReadingPaneHost
import com.zaldera.mail.ui.main.ReadingPaneSlot

// Standard reading-pane body: renders the reader root for the given host.
internal val ReaderReadingPaneSlot: ReadingPaneSlot = object : ReadingPaneSlot {
    // Holds no state of its own, so one shared instance serves every host; ReaderRoot does the
    // rendering.
    @Composable
    override fun Content(host: ReadingPaneHost, modifier: Modifier) = ReaderRoot(host, modifier)
}
