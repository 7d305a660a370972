package com.zaldera.mail.ui.common

import androidx.compose.ui.graphics.painter.Painter

import com.zaldera.mail.core.api.AppSettings
import com.zaldera.mail.core.api.TitleBarMode
import com.zaldera.mail.designsystem.WindowButtonLayout

import java.awt.Window
import java.util.Collections
import java.util.WeakHashMap

/**
 * Estado global da decoração das janelas JVM: ícone, estilizador, tema escuro, modo de barra de título,
 * layout dos botões do SO, recriação da janela e Janela Principal.
 */
object WindowDecor {

    @Volatile
    var icon: Painter? = null

    /** Aplicado a cada janela registada e de novo sempre que [dark] muda. */
    @Volatile
    var styler: (Window) -> Unit = {}

    /** Ao mudar, reaplica o [styler] a todas as janelas registadas (falhas do estilizador são ignoradas). */
    @Volatile
    var dark: Boolean = false
        set(value) {
            // An unchanged value skips the restyling pass over every window.
            if (value == field) return
            field = value
            // Copies the set under its own lock, since iterating a synchronized set requires
            // holding it; the styler then runs outside the lock.
            val list = synchronized(windows) { windows.toList() }
            list.forEach { w -> runCatching { styler(w) } }
        }

    /** Janelas registadas, guardadas por referência fraca. */
    private val windows: MutableSet<Window> =
        Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap<Window, Boolean>()))

    /** Regista a janela e aplica-lhe o [styler]; uma falha do estilizador é ignorada. */
    fun register(window: Window) {
        windows.add(window)
        runCatching { styler(window) }
    }

    /** Registers a satellite window (see [register]) and keeps it from shrinking below [minWidth] x [minHeight]. */
    fun apply(window: Window, minWidth: Float, minHeight: Float) {
        window.minimumSize = java.awt.Dimension(minWidth.toInt(), minHeight.toInt())
        register(window)
    }

    /** `true` ⇒ janelas nativas com decorações do SO. */
    @Volatile
    var nativeFrame: Boolean = false

    /** `true` ⇒ a barra de título do SO está disponível; sem isto o `SYSTEM` degrada para a barra própria. */
    @Volatile
    var systemTitleBarAvailable: Boolean = false

    /** Layout real dos botões nativos do SO. `null` ⇒ [buttons] usa [WindowButtonLayout.Default]. */
    @Volatile
    var systemButtons: WindowButtonLayout? = null
    /**
     * Both the availability flag and the SYSTEM setting must hold.
     */
    fun systemTitleBar(settings: AppSettings): Boolean =
        systemTitleBarAvailable && settings.titleBar == TitleBarMode.SYSTEM

    /** Layout dos botões para o chrome: o do SO, com fallback para o padrão. */
    val buttons: WindowButtonLayout get() = systemButtons ?: WindowButtonLayout.Default

    /**
     * Recriação da janela para trocar o modo de barra: enquanto ativa, o estado passado a
     * [retainIfRecreating] fica retido até a nova janela o recuperar via [takeRetained], que também
     * encerra a recriação.
     */
    @Volatile
    var recreating: Boolean = false
    private var retained: Any? = null

    fun retainIfRecreating(state: Any) { if (recreating) retained = state }

    /**
     * Returns null when nothing was retained, and always ends the recreation.
     */
    fun takeRetained(): Any? = retained.also { retained = null; recreating = false }

    /** A Janela Principal — para ancorar as janelas satélite no centro dela ([centeredOnMain]). */
    @Volatile
    var mainWindow: java.awt.Window? = null

    /**
     * Centra [w]x[h] sobre a Janela Principal (registada em [mainWindow]), limitado à área útil do ecrã
     * em que ela está. Devolve `null` se não houver principal visível.
     */
    fun centeredOnMain(w: Float, h: Float): Pair<Float, Float>? {
        // Without a showing main window there is no anchor, so the caller must place the window
        // itself.
        val main = mainWindow?.takeIf { it.isShowing } ?: return null
        val mb = main.bounds
        // Limites do ecrã da principal descontando as barras do sistema (insets); sem insets usa o ecrã inteiro.
        val gc = main.graphicsConfiguration
        val b = gc.bounds
        val ins = runCatching { java.awt.Toolkit.getDefaultToolkit().getScreenInsets(gc) }.getOrNull()
        val left = b.x + (ins?.left ?: 0)
        val top = b.y + (ins?.top ?: 0)
        val right = b.x + b.width - (ins?.right ?: 0)
        val bottom = b.y + b.height - (ins?.bottom ?: 0)
        // coerceAtLeast keeps the upper bound from falling below the lower one, which would make
        // coerceIn throw. For example, left 0, right 800 and w 1000 give 800 - 1000 = -200, raised
        // to 0, so x = 0 and the window sits at the left edge.
        val x = (mb.x + (mb.width - w) / 2f).coerceIn(left.toFloat(), (right - w).coerceAtLeast(left.toFloat()))
        val y = (mb.y + (mb.height - h) / 2f).coerceIn(top.toFloat(), (bottom - h).coerceAtLeast(top.toFloat()))
        return x to y
    }
}
