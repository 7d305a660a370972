/*
 * Pictograms stored as pure drawing data: each entry holds SVG path strings in d, plus optional
 * circles and rounded rectangles, which default to empty so an entry lists only what its shape
 * needs.
 */
package com.zaldera.mail.ui.common

/** Pictogrammes type/fournisseur (données pures : tracés SVG, cercles, rectangles arrondis). */
enum class ProviderPic(internal val d: List<String>, internal val circles: List<Triple<Float, Float, Float>> = emptyList(), internal val rects: List<FloatArray> = emptyList()) {
    At(listOf("M15.6 9v4.2a2.4 2.4 0 0 0 4.8 0V12a8.4 8.4 0 1 0-3.3 6.7"), listOf(Triple(12f, 12f, 3.6f))),
    /**
     * The named argument rects skips circles, which stays empty.
     */
    Briefcase(listOf("M8.5 7V5.5A1.5 1.5 0 0 1 10 4h4a1.5 1.5 0 0 1 1.5 1.5V7M3 12.5h18M10.5 12.5v1.5h3v-1.5"), rects = listOf(floatArrayOf(3f, 7f, 18f, 13f, 2.5f))),
    Globe(listOf("M3.5 12h17M12 3.5c2.3 2.4 3.4 5.2 3.4 8.5s-1.1 6.1-3.4 8.5c-2.3-2.4-3.4-5.2-3.4-8.5S9.7 5.9 12 3.5z"), listOf(Triple(12f, 12f, 8.5f))),
    Cloud(listOf("M7 18.5h10.2a4 4 0 0 0 .6-7.95A5.6 5.6 0 0 0 7.1 9.2 4.7 4.7 0 0 0 7 18.5z")),
    /**
     * The h.01 commands draw segments of near-zero length, and the two rectangles differ only in
     * their second value.
     */
    Server(listOf("M7.5 7.5h.01M7.5 16.5h.01M11 7.5h5M11 16.5h5"), rects = listOf(floatArrayOf(4f, 4f, 16f, 7f, 2f), floatArrayOf(4f, 13f, 16f, 7f, 2f))),
    /**
     * d holds three separate path strings here, so an entry is not limited to one path.
     */
    MailSync(listOf("M20 11V7.5A2.5 2.5 0 0 0 17.5 5h-11A2.5 2.5 0 0 0 4 7.5v8A2.5 2.5 0 0 0 6.5 18H12", "m4.5 7 7.5 5.5L19.5 7", "M15.5 17.2a3 3 0 0 1 5.2-1.7M21 19a3 3 0 0 1-5.1 1.6M20.9 13.8v1.8h-1.8M15.6 22.2v-1.8h1.8")),
}
