package com.zaldera.mail.core.api

/**
 * Событие цепочки обнаружения. Каждый [Step] несёт результат шага, а затем приходит
 * одно финальное [Finished] с итогом (`null`, если не нашли).
 */
sealed interface DiscoveryEvent {

    /** Результат одного шага цепочки (по источнику [source]). */
    data class Step(
        val source: DiscoverySource,
        val status: StepStatus,
    ) : DiscoveryEvent

    /** Итог: найденный конфиг или `null`, если все источники дали пусто. */
    data class Finished(val config: DiscoveredConfig?) : DiscoveryEvent
}
