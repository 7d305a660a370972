package com.zaldera.mail.core.api

/** Источник найденной конфигурации. */
enum class DiscoverySource {
    /** Встроенная таблица часто используемых провайдеров. */
    BUILT_IN,

    /** Автоконфиг домена. */
    DOMAIN_AUTOCONFIG,

    /** Публичная база ISPDB. */
    ISPDB,

    /** SRV-записи домена. */
    SRV,

    /** MX-записи домена. */
    MX,

    /** Гипотезы по имени домена (последнее средство). */
    GUESS,
}
