package com.zaldera.mail.core.rules

/**
 * Filtros de UNA cuenta de Thunderbird, identificada por [host] (servidor) y [user] (login).
 * - [emails]: identidades de la cuenta.
 * - [text]: texto de las reglas SOLO de esta cuenta.
 */
data class TbAccountFilters(
    val host: String,
    val user: String,
    val emails: List<String>,
    val text: String,
)
