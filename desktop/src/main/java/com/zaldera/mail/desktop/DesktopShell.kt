package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.NewMailNotification
import com.zaldera.mail.core.api.Notifier
import com.zaldera.mail.core.model.AccountId
import com.zaldera.mail.core.model.MessageId
import java.awt.SystemTray
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * La integración con el escritorio: icono de bandeja con su menú y avisos del sistema.
 *
 * - Bandeja: StatusNotifierItem por D-Bus ([SniTray]) en Linux; si no, la bandeja de AWT, con el
 *   menú nativo de Windows ([WindowsTrayMenu]) al pulsar con el botón derecho.
 * - Avisos: `org.freedesktop.Notifications` ([FdoNotifications]) en Linux; si no, los globos del
 *   icono de AWT. Sin ninguno de los dos, los avisos se descartan.
 *
 * Es el [Notifier] de la app: [DeferredNotifier] le pasa los avisos en cuanto existe.
 */
class DesktopShell private constructor(
    private val actions: ShellActions,
    private val labels: ShellLabels,
    /** El logo en disco, para el icono de los avisos de D-Bus. */
    private val iconFile: Path?,
) : Notifier, AutoCloseable {

    private val menu = listOf(
        TrayMenuItem(labels.open, bold = true, action = actions.showWindow),
        TrayMenuItem(labels.newMail, action = actions.newMail),
        TrayMenuItem(labels.sync, action = actions.syncNow),
        TrayMenuItem(labels.quit, separatorBefore = true, action = actions.quit),
    )

    private var sni: SniTray? = null
    private var awtIcon: TrayIcon? = null
    private var bus: DBusConnection? = null
    private var notifications: FdoNotifications? = null
    private var busHandler: AutoCloseable? = null

    /** Qué hacer al pulsar cada aviso de D-Bus, por su id. */
    private val onClick = ConcurrentHashMap<Long, () -> Unit>()

    /** El aviso de problema vigente de cada cuenta, para [clear]. */
    private val problemIds = ConcurrentHashMap<AccountId, Long>()

    /** Qué hacer al pulsar el último globo de AWT. */
    @Volatile private var balloonClick: (() -> Unit)? = null

    /** Hay icono de bandeja: cerrar la ventana puede dejar la app en ella. */
    val hasTray: Boolean get() = sni != null || awtIcon != null

    private fun start() {
        val toggle = { actions.toggleWindow(System.currentTimeMillis()) }
        if (linux) sni = SniTray.open(AppIcon.logo(TRAY_PX), TITLE, menu, toggle)
        if (sni == null) awtIcon = awtTray(toggle)
        if (linux) openNotifications()
    }

    private fun awtTray(toggle: () -> Unit): TrayIcon? = runCatching {
        if (!SystemTray.isSupported()) return null
        val icon = TrayIcon(AppIcon.logo(TRAY_PX), TITLE).apply { isImageAutoSize = true }
        icon.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                if (e.button == MouseEvent.BUTTON1) toggle()
            }

            override fun mouseReleased(e: MouseEvent) {
                if (e.isPopupTrigger || e.button == MouseEvent.BUTTON3) WindowsTrayMenu.show(menu)
            }
        })
        // Pulsar el globo abre lo que anunciaba.
        icon.addActionListener { balloonClick?.invoke() }
        SystemTray.getSystemTray().add(icon)
        icon
    }.onFailure { System.err.println("1B Mail: bandeja de AWT no disponible (${it.message})") }.getOrNull()

    private fun openNotifications() {
        val conn = openSessionBus() ?: return
        runCatching {
            if (!conn.hasOwner(NOTIFICATIONS)) error("sin servicio de avisos")
            notifications = conn.getRemoteObject(NOTIFICATIONS, "/org/freedesktop/Notifications", FdoNotifications::class.java)
            busHandler = conn.addSigHandler(FdoNotifications.ActionInvoked::class.java) { sig ->
                onClick.remove(sig.id.toLong())?.let { Thread(it).apply { isDaemon = true }.start() }
            }
            bus = conn
        }.onFailure {
            notifications = null
            runCatching { conn.disconnect() }
        }
    }

    /** Muestra un aviso; [click] corre al pulsarlo. Devuelve el id del aviso de D-Bus, o null. */
    private fun notify(title: String, text: String, click: (() -> Unit)?): Long? {
        notifications?.let { n ->
            return runCatching {
                val actions = if (click != null) listOf("default", labels.openAction) else emptyList()
                val id = n.Notify(
                    TITLE, UInt32(0), iconFile?.toString().orEmpty(), title, text, actions,
                    mapOf("desktop-entry" to Variant("1bmail")), -1,
                ).toLong()
                if (click != null) onClick[id] = click
                id
            }.onFailure { System.err.println("1B Mail: aviso no mostrado (${it.message})") }.getOrNull()
        }
        awtIcon?.let { icon ->
            balloonClick = click
            icon.displayMessage(title, text, TrayIcon.MessageType.INFO)
        }
        return null
    }

    override fun newMail(notification: NewMailNotification, onOpen: (MessageId) -> Unit) {
        val more = notification.moreCount
        val title = if (more > 0) labels.count(more + 1) else notification.from
        val text = buildString {
            if (more > 0) append(notification.from).append(": ")
            append(notification.subject)
            if (more > 0) append('\n').append(labels.more(more))
            if (notification.accountName.isNotBlank()) append('\n').append(notification.accountName)
        }
        notify(title, text) { onOpen(notification.messageId) }
    }

    override fun setUnreadCount(count: Int) {
        val tip = if (count > 0) labels.unread(count) else TITLE
        sni?.update(AppIcon.logo(TRAY_PX), tip, attention = count > 0)
        awtIcon?.toolTip = tip
    }

    override fun problem(accountId: AccountId?, title: String, text: String) {
        val id = notify(title, text, actions.showWindow)
        if (accountId != null && id != null) problemIds.put(accountId, id)?.let { close(it) }
    }

    override fun problemGroup(accountIds: List<AccountId>, title: String, text: String, onOpen: () -> Unit) {
        val id = notify(title, text, onOpen) ?: return
        accountIds.forEach { a -> problemIds.put(a, id)?.takeIf { it != id }?.let { close(it) } }
    }

    override fun clear(accountId: AccountId) {
        problemIds.remove(accountId)?.let { close(it) }
    }

    private fun close(id: Long) {
        onClick.remove(id)
        runCatching { notifications?.CloseNotification(UInt32(id)) }
    }

    /** Saca el menú de la bandeja sin pulsar el icono (solo donde la app lo dibuja: Windows). */
    fun showMenuForTest() = WindowsTrayMenu.show(menu)

    override fun close() {
        runCatching { sni?.close() }
        awtIcon?.let { icon -> runCatching { SystemTray.getSystemTray().remove(icon) } }
        runCatching { busHandler?.close() }
        runCatching { bus?.disconnect() }
    }

    companion object {
        private const val TITLE = "1B Mail"
        private const val TRAY_PX = 32
        private const val NOTIFICATIONS = "org.freedesktop.Notifications"
        private val linux = System.getProperty("os.name").orEmpty().lowercase().let { "linux" in it || "bsd" in it }

        /**
         * Crea la bandeja y los avisos. [iconDir] guarda el logo que muestran los avisos; un fallo al
         * escribirlo solo deja los avisos sin icono.
         */
        fun create(actions: ShellActions, iconDir: Path): DesktopShell {
            val icon = runCatching {
                Files.createDirectories(iconDir)
                iconDir.resolve("1bmail-64.png").also { ImageIO.write(AppIcon.logo(64), "png", it.toFile()) }
            }.getOrNull()
            val labels = runBlocking { ShellLabels.load() }
            return DesktopShell(actions, labels, icon).apply { start() }
        }
    }
}
