package com.zaldera.mail.ui.common

/**
 * Ajuste del tamaño de la UI. El factor combina la escala del sistema ([system]) y el
 * ajuste de la app multiplicándolos.
 */
object UiScale {
    /** Escala del sistema; se puede reescribir en caliente. */
    @Volatile
    var system: Float = 1f

    /** Pasos del ajuste de la app, en %. */
    val steps = listOf(80, 90, 100, 110, 125, 150, 175, 200)

    /** Próximo paso desde [current]: +1 y −1 avanzan o retroceden en la cuadrícula; 0 lo ajusta
     *  al paso más cercano por arriba. El valor es SIEMPRE de [steps]. */
    fun step(current: Int, dir: Int): Int {
        // Index of the first step at or above current. Values above 200 fall back to the last
        // step, e.g. 95 gives 100.
        val i = steps.indexOfFirst { it >= current }.let { if (it < 0) steps.lastIndex else it }
        // An off-grid value moves to the neighbouring step: 95 with +1 gives 100, and with −1
        // gives 90.
        val pos = if (dir == 0) i
        else if (steps[i] == current) (i + dir) else if (dir > 0) i else i - 1
        // Clamping keeps the result at 80 or 200 when stepping past either end.
        return steps[pos.coerceIn(0, steps.lastIndex)]
    }

    /** Factor efectivo para un ajuste guardado: sistema × app, con el ajuste limitado a [steps]. */
    fun factor(zoomPercent: Int): Float {
        // An out-of-range saved value counts as the nearest end. E.g. system 1.5 with 300 gives
        // 1.5 × 200 / 100 = 3.0.
        val pct = zoomPercent.coerceIn(steps.first(), steps.last())
        return system * pct / 100f
    }
}
