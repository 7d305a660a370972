package com.zaldera.mail.designsystem

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** Contenido composable vacío para una fila de la barra de mensajes. */
internal val messageBarLambda: @Composable RowScope.() -> Unit = {}
