package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AuthMethod
import com.zaldera.mail.core.model.ProviderKind
import com.zaldera.mail.core.model.ServerConfig

/**
 * Конфигурация серверов, найденная автоматически. Содержит только
 * неинтерактивные параметры; пароль и токены сюда не попадают.
 *
 * @param trusted `true`, если конфиг достоверен без подтверждения пользователя.
 */
data class DiscoveredConfig(
    val provider: ProviderKind,
    val incoming: ServerConfig,
    val outgoing: ServerConfig,
    val authMethods: List<AuthMethod>,
    val source: DiscoverySource,
    val trusted: Boolean,
    /** Куда вести «создать пароль приложения», если провайдер требует. */
    val appPasswordHelpUrl: String? = null,
    /** Читаемое название провайдера для UI/строки ошибки; `null`, если провайдер не опознан. */
    val providerDisplayName: String? = null,
)
