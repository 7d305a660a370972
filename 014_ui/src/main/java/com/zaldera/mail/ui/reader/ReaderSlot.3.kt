package com.zaldera.mail.ui.reader

import androidx.compose.runtime.Composable
import com.zaldera.mail.core.api.ComposeMode
import com.zaldera.mail.core.api.DraftAttachment
import com.zaldera.mail.core.api.MailServices
import com.zaldera.mail.core.model.Address
import com.zaldera.mail.designsystem.OneBAlertDialog
import com.zaldera.mail.designsystem.OneBButtonVariant
import com.zaldera.mail.designsystem.OneBText
import com.zaldera.mail.designsystem.OneBTextButton
import com.zaldera.mail.designsystem.OneBTextStyle
import com.zaldera.mail.designsystem.OneBTone
import com.zaldera.mail.designsystem.icons.FluentIcons
import com.zaldera.mail.ui.main.ComposeRequest
import com.zaldera.mail.ui.main.ReadingPaneHost
import java.nio.file.Files
import kotlinx.coroutines.delay

/** Confirmation dialog; [danger] switches to the error tone and icon. */
@Composable
fun ConfirmDialog(
    title: String, text: String, confirm: String,
    onDismiss: () -> Unit, onConfirm: () -> Unit, danger: Boolean = false,
) {
    OneBAlertDialog(
        onDismissRequest = onDismiss,
        title = title,
        tone = if (danger) OneBTone.Error else OneBTone.Info,
        badgeIcon = if (danger) FluentIcons.shieldError else FluentIcons.questionCircle,
        buttons = {
            OneBTextButton(onClick = onDismiss, text = "Cancel", variant = OneBButtonVariant.Neutral)
            OneBTextButton(
                onClick = onConfirm, text = confirm,
                variant = if (danger) OneBButtonVariant.Danger else OneBButtonVariant.Primary,
            )
        },
    ) { OneBText(text, style = OneBTextStyle.BodyMd) }
}

/**
 * Opens a prefilled compose view when the `onebmail.compose` system property is set
 * and the fake services are in use.
 */
private suspend fun shotCompose(services: MailServices, host: ReadingPaneHost) {
    // Does nothing when the property is unset. Any value other than "window", "new" or "reply"
    // also ends without opening anything.
    val mode = System.getProperty("onebmail.compose") ?: return
    if (!services.isFake) return
    delay(300)
    when (mode) {
        "window", "new" -> {
            // first() throws when no account exists.
            val acc = services.accounts.accounts.value.first()
            val base = services.sender.prepare(ComposeMode.NEW, null, acc.id)
            val att = Files.createTempFile("1bmail-shot", ".docx")
            // The file is filled with 2,726,297 zero bytes so its real size matches the size
            // declared on the attachment below.
            Files.write(att, ByteArray(2_726_297))
            // The prepared body is kept from just after its first empty paragraph onward, or kept
            // whole when it has none, so the prefilled text replaces only what precedes that
            // marker.
            val d = base.copy(
                to = listOf(
                    Address("lucia.ferrer@acme-transportes.example", "Lucía Ferrer"),
                    Address("trey@asesores-norte.example", "Tomás Rey"),
                ),
                cc = listOf(Address("marta.gil@acme-transportes.example", "Marta Gil")),
                subject = "Reunión de cierre de la oferta — lunes 12",
                bodyHtml = "<p>Hola a los dos:</p><p>Para cerrar la oferta técnica de la licitación del Puerto propongo vernos el <b>lunes 12 a las 10:00</b> (30 minutos, por videollamada). Revisamos los tres puntos de Tomás y lo dejamos listo para la firma.</p><p>Marta, te pongo en copia por si quieres estar en los últimos diez minutos.</p>" +
                    base.bodyHtml.substringAfter("<p></p>", base.bodyHtml),
                attachments = listOf(DraftAttachment("Oferta_tecnica_v5_TR.docx",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document", 2_726_297, att)),
            )
            // The draft is saved first and its result is handed over as the existing draft. Only
            // "window" opens a new window, while "new" uses the reading pane.
            host.openCompose(ComposeRequest(ComposeMode.NEW, null, newWindow = mode == "window",
                existingDraft = services.sender.saveDraft(d)))
        }
        "reply" -> host.openCompose(ComposeRequest(ComposeMode.REPLY, host.conversationId))
    }
}
