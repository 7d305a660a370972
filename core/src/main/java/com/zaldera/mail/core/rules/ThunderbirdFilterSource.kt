package com.zaldera.mail.core.rules

/**
 * Fuente de los filtros ORIGINALES de Thunderbird.
 */
interface ThunderbirdFilterSource {
    /**
     * Lee y devuelve los filtros POR CUENTA de Thunderbird, junto con un entero.
     */
    suspend fun read(): Pair<Int, List<TbAccountFilters>>
}
