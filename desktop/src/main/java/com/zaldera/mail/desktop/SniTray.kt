/*
 * Shows a system tray icon by speaking the StatusNotifierItem and DBusMenu protocols directly over
 * a D-Bus session connection. `open` connects, optionally checks that a watcher exists, and calls
 * `start`. `start` claims a bus name, exports the item and menu objects and registers with the
 * watcher, registering again whenever a new watcher appears. `update` replaces the icon, tooltip,
 * status and menu in volatile fields and emits change signals. Hosts then read the new values back
 * through the exported `Get`, `GetAll` and `GetLayout` calls, which rebuild their answers from
 * those fields on every call.
 */
package com.zaldera.mail.desktop

import java.awt.image.BufferedImage
import org.freedesktop.dbus.DBusPath
import org.freedesktop.dbus.connections.impl.DBusConnection
import org.freedesktop.dbus.interfaces.DBus
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.UInt32
import org.freedesktop.dbus.types.Variant

/**
 * Icono de bandeja del sistema que habla StatusNotifierItem/DBusMenu
 * directamente por D-Bus.
 */
class SniTray private constructor(
    private val conn: DBusConnection,
    private val busName: String,
    @Volatile private var icon: List<Pixmap>,
    @Volatile private var tooltip: String,
    @Volatile private var menu: List<TrayMenuItem>,
    private val onActivate: () -> Unit
) : AutoCloseable {
    /**
     * Starts as "Active", the same value `update` uses when there is no attention request, so a
     * `NewStatus` signal goes out only when the status really changes.
     */
    @Volatile private var status = "Active"
    /**
     * Layout revision reported by `GetLayout` and `LayoutUpdated`; it rises by one for each
     * accepted menu change.
     */
    @Volatile private var revision = 1L
    private var watcherHandler: AutoCloseable? = null
    /**
     * Holds either `busName` or the connection's unique name; `close` compares it with `busName`
     * to decide whether there is a name to release.
     */
    private var registeredName = busName

    /**
     * Both objects are inner classes, so they read the tray's current icon, tooltip, status, menu
     * and revision fields on each request.
     */
    private val item = ItemObject()
    private val menuObject = MenuObject()

    private fun start() {
        // Si no se obtiene el nombre pedido, se registra con el nombre único de la conexión.
        registeredName = try {
            conn.requestBusName(busName)
            busName
        } catch (e: Throwable) {
            conn.uniqueName
        }

        // The objects are exported before `register` so they can already answer property queries
        // when the watcher reacts to the registration.
        conn.exportObject("/StatusNotifierItem", item)
        conn.exportObject("/MenuBar", menuObject)
        register()

        // Se vuelve a registrar cada vez que aparece un nuevo watcher.
        watcherHandler = conn.addSigHandler(DBus.NameOwnerChanged::class.java) { sig ->
            if (sig.name == WATCHER && sig.newOwner.isNotEmpty()) {
                try {
                    // Failures here are ignored so the signal handler never throws; the item
                    // simply stays unregistered with that watcher.
                    register()
                } catch (_: Throwable) {
                }
            }
        }
    }

    private fun register() {
        // A new proxy is fetched on every call so the registration reaches whichever process owns
        // the watcher name at that moment.
        val watcher = conn.getRemoteObject(WATCHER, "/StatusNotifierWatcher", StatusNotifierWatcher::class.java)
        watcher.RegisterStatusNotifierItem(registeredName)
    }

    // --- actualización desde Kotlin ---

    fun update(icon: BufferedImage, tooltip: String, attention: Boolean, menu: List<TrayMenuItem>? = null) {
        // The fields are set before any signal is sent, because hosts answer `NewIcon` and
        // `NewToolTip` by calling `Get` again.
        this.icon = listOf(Pixmap.of(icon))
        this.tooltip = tooltip
        val newStatus = if (attention) "NeedsAttention" else "Active"
        // Send failures are swallowed, but the new state is already stored and will be served on
        // the next property read.
        try {
            conn.sendMessage(StatusNotifierItem.NewIcon("/StatusNotifierItem"))
            conn.sendMessage(StatusNotifierItem.NewToolTip("/StatusNotifierItem"))
            if (newStatus != status) {
                status = newStatus
                conn.sendMessage(StatusNotifierItem.NewStatus("/StatusNotifierItem", newStatus))
            }
            // Un cambio de menú se anuncia con LayoutUpdated y una revisión nueva.
            if (menu != null && menu != this.menu) {
                this.menu = menu
                // `LayoutUpdated` below passes parent id 0, which tells the host that the whole
                // tree under the root has changed.
                revision++
                conn.sendMessage(DbusMenu.LayoutUpdated("/MenuBar", UInt32(revision), 0))
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Each step has its own try block, so one failure does not skip the cleanup steps that follow
     * it.
     */
    override fun close() {
        try {
            watcherHandler?.close()
        } catch (_: Throwable) {
        }
        try {
            conn.unExportObject("/StatusNotifierItem")
        } catch (_: Throwable) {
        }
        try {
            conn.unExportObject("/MenuBar")
        } catch (_: Throwable) {
        }
        // Solo se libera el nombre de bus si se llegó a obtener.
        if (registeredName == busName) {
            try {
                conn.releaseBusName(busName)
            } catch (_: Throwable) {
            }
        }
        try {
            // Disconnecting comes last, after the handler, the exported objects and the bus name
            // are released.
            conn.disconnect()
        } catch (_: Throwable) {
        }
    }

    // --- StatusNotifierItem ---

    inner class ItemObject : StatusNotifierItem, Properties {
        override fun isRemote() = false

        override fun getObjectPath() = "/StatusNotifierItem"

        /**
         * The callback runs on the thread that delivers the D-Bus call, and the click coordinates
         * are ignored.
         */
        override fun Activate(x: Int, y: Int) = onActivate()

        override fun SecondaryActivate(x: Int, y: Int) = onActivate()

        override fun ContextMenu(x: Int, y: Int) {
            // El menú lo muestra el host a partir del DBusMenu exportado.
        }

        override fun Scroll(delta: Int, orientation: String) {}

        /**
         * The interface name is ignored; an unknown property yields an empty-string variant, which
         * is then cast unchecked to the caller's type.
         */
        override fun <A : Any?> Get(iface: String, name: String): A = (props()[name] ?: Variant("")) as A

        override fun <A : Any?> Set(iface: String, name: String, value: A) {}

        override fun GetAll(iface: String): Map<String, Variant<*>> {
            if (iface == "org.kde.StatusNotifierItem" || iface.isEmpty()) return props()
            return emptyMap()
        }

        /**
         * The map is rebuilt on every call from the volatile fields. The same pixmaps serve as the
         * attention icon, and the tooltip tuple carries an empty icon name, no pixmaps, a fixed
         * title and the current tooltip text.
         */
        private fun props(): Map<String, Variant<*>> = mapOf(
            "Category" to Variant("Communications"),
            "Id" to Variant("1bmail"),
            "Title" to Variant("1B Mail"),
            "Status" to Variant(status),
            "WindowId" to Variant(0),
            "IconName" to Variant(""),
            "IconThemePath" to Variant(""),
            "IconPixmap" to Variant(icon, "a(iiay)"),
            "OverlayIconName" to Variant(""),
            "AttentionIconName" to Variant(""),
            "AttentionIconPixmap" to Variant(icon, "a(iiay)"),
            "ToolTip" to Variant(ToolTip("", emptyList<Pixmap>(), "1B Mail", tooltip), "(sa(iiay)ss)"),
            "ItemIsMenu" to Variant(false),
            "Menu" to Variant(DBusPath("/MenuBar")),
        )
    }

    // --- DBusmenu ---

    inner class MenuObject : DbusMenu, Properties {
        override fun isRemote() = false

        override fun getObjectPath() = "/MenuBar"

        /**
         * Callers must pass a valid index, because `menu[i]` throws otherwise. A label such as
         * "Send_now" is exported as "Send__now".
         */
        private fun itemProps(i: Int): Map<String, Variant<*>> {
            val m = menu[i]
            // Los guiones bajos se duplican para que no se interpreten como mnemónicos.
            val p = mutableMapOf<String, Variant<*>>("label" to Variant(m.label.replace("_", "__")))
            if (m.iconName != null) p["icon-name"] = Variant(m.iconName)
            // children-display="submenu" solo en el contenedor, no en cada hoja
            p["enabled"] = Variant(true)
            p["visible"] = Variant(true)
            return p
        }

        private fun separator(): Map<String, Variant<*>> = mapOf("type" to Variant("separator"), "visible" to Variant(true))

        // Ids: 0 es la raíz, i + 1 cada elemento y 1000 + i el separador previo al elemento i.
        private fun layout(): MenuLayout {
            // Example: for two items where the second has `separatorBefore`, the children ids are
            // 1, then 1001, then 2.
            val children = mutableListOf<Variant<*>>()
            menu.forEachIndexed { i, m ->
                if (m.separatorBefore) children += Variant(MenuLayout(1000 + i, separator(), emptyList()), "(ia{sv}av)")
                children += Variant(MenuLayout(i + 1, itemProps(i), emptyList()), "(ia{sv}av)")
            }
            return MenuLayout(0, mapOf("children-display" to Variant("submenu")), children)
        }

        /**
         * Parent 0 returns the full tree. Any other id returns only that node, with no children,
         * from `propsOf`. The depth and property-name filters are not applied.
         */
        override fun GetLayout(parentId: Int, recursionDepth: Int, propertyNames: List<String>): LayoutResult<UInt32, MenuLayout> =
            LayoutResult(
                UInt32(revision),
                if (parentId == 0) layout() else MenuLayout(parentId, propsOf(parentId), emptyList())
            )

        /**
         * Any id of 1000 or more is treated as a separator, and an id that matches nothing gets an
         * empty map.
         */
        private fun propsOf(id: Int): Map<String, Variant<*>> = when {
            id == 0 -> mapOf("children-display" to Variant("submenu"))
            id >= 1000 -> separator()
            id - 1 in menu.indices -> itemProps(id - 1)
            else -> emptyMap()
        }

        /**
         * An empty id list means the root plus every item. For three items that is ids 0, 1, 2 and
         * 3; separator ids are not included.
         */
        override fun GetGroupProperties(ids: List<Int>, propertyNames: List<String>): List<ItemProperties> =
            (if (ids.isEmpty()) (0..menu.size).toList() else ids).map { ItemProperties(it, propsOf(it)) }

        override fun GetProperty(id: Int, name: String): Variant<*> = propsOf(id)[name] ?: Variant("")

        /**
         * A click on id 1 runs `menu[0].action`; the root, separator ids and out-of-range ids do
         * not match an item and are ignored.
         */
        override fun Event(id: Int, eventId: String, data: Variant<*>, timestamp: UInt32) {
            if (eventId != "clicked") return
            val m = menu.getOrNull(id - 1) ?: return
            // La acción corre en un hilo daemon propio para no bloquear el despacho de D-Bus.
            Thread(m.action).apply { isDaemon = true }.start()
        }

        override fun EventGroup(events: List<MenuEvent>): List<Int> {
            // Each event goes through `Event`, and the empty result reports no ids as unknown.
            events.forEach { Event(it.id, it.eventId, it.data, it.timestamp) }
            return emptyList()
        }

        // El layout no se reconstruye al abrir el menú: no hay nada que actualizar.
        override fun AboutToShow(id: Int): Boolean = false

        /**
         * Both lists are empty, meaning there are no updates to show and no ids with errors.
         */
        override fun AboutToShowGroup(ids: List<Int>): GroupResult<List<Int>, List<Int>> =
            GroupResult(emptyList(), emptyList())

        override fun <A : Any?> Get(iface: String, name: String): A = (props()[name] ?: Variant("")) as A

        override fun <A : Any?> Set(iface: String, name: String, value: A) {}

        override fun GetAll(iface: String): Map<String, Variant<*>> {
            if (iface == "com.canonical.dbusmenu" || iface.isEmpty()) return props()
            return emptyMap()
        }

        /**
         * Fixed root properties of the menu object, reported as protocol version 3 with
         * left-to-right text.
         */
        private fun props(): Map<String, Variant<*>> = mapOf(
            "Version" to Variant(UInt32(3)),
            "TextDirection" to Variant("ltr"),
            "Status" to Variant("normal"),
            "IconThemePath" to Variant(emptyList<String>(), "as"),
        )
    }

    companion object {
        const val WATCHER = "org.kde.StatusNotifierWatcher"

        /**
         * Abre la bandeja o devuelve null si no hay bus de sesión, falta el
         * watcher (con [requireWatcher]) o falla el registro.
         *
         * @param onActivate acción al activar el icono.
         */
        fun open(
            icon: BufferedImage,
            tooltip: String,
            menu: List<TrayMenuItem>,
            onActivate: () -> Unit,
            busAddress: String? = null,
            requireWatcher: Boolean = true
        ): SniTray? {
            // No session bus means no tray, so the caller gets null.
            val conn = openSessionBus(busAddress) ?: return null
            if (requireWatcher && !conn.hasOwner(WATCHER)) {
                // The connection is closed here because no tray object will own it.
                try { conn.disconnect() } catch (_: Throwable) {}
                return null
            }
            // Nombre de bus con el pid para no chocar con otras instancias.
            val busName = "org.kde.StatusNotifierItem-${ProcessHandle.current().pid()}-1"
            return try {
                // `start` can throw while claiming the name, exporting the objects or registering;
                // every such failure falls through to the catch below.
                val tray = SniTray(conn, busName, listOf(Pixmap.of(icon)), tooltip, menu, onActivate)
                tray.start()
                tray
            } catch (e: Throwable) {
                System.err.println("1B Mail: bandeja SNI no disponible (${e.message})")
                // The full stack trace is printed only when the `onebmail.debugDbus` system
                // property is "true"; otherwise only the message is printed.
                if (System.getProperty("onebmail.debugDbus") == "true") e.printStackTrace()
                try {
                    conn.disconnect()
                } catch (_: Throwable) {
                }
                null
            }
        }
    }
}
