package com.zaldera.mail.designsystem

import androidx.compose.runtime.Composable

/** Contenido composable vacío para un menú de la cinta. */
internal val ribbonLambda: @Composable OneBMenuScope.() -> Unit = {}
