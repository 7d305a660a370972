package com.zaldera.mail.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.vector.ImageVector

/** Elemento del Ribbon. */
sealed interface RibbonItem {
    /**
     * Every variant, separators included, must supply a key; these types do not check that keys
     * are unique. Command compares its onClick and menu lambdas by reference, so equality holds
     * only when the same lambda instances are reused.
     */
    val key: String

    /** Separador vertical entre grupos del Ribbon. */
    data class Separator(override val key: String) : RibbonItem

    /** Comando del Ribbon. */
    @Immutable
    data class Command(
        override val key: String,
        val icon: ImageVector,
        val label: String,
        val onClick: () -> Unit,
        val enabled: Boolean = true,
        val on: Boolean = false,       // estado activado (toggle)
        val chevron: Boolean = false,  // muestra chevron ⌄
        val iconOnly: Boolean = false, // solo ícono, sin label
        val labelOptional: Boolean = false, // el label puede ocultarse, el ícono queda
        val tooltip: String? = null,   // tooltip explicativo
        val hint: String? = null,      // texto de ayuda situacional
        val menu: (@Composable OneBMenuScope.() -> Unit)? = null, // menú del botón/chevron
    ) : RibbonItem

    /** Contenido compuesto libre dentro del Ribbon. */
    data class Custom(override val key: String, val content: @Composable () -> Unit) : RibbonItem
}
