package com.zaldera.mail.core.classify

import com.zaldera.mail.core.model.ReceiptKind

/**
 * Reads the schema.org types a mail declares in its HTML, as JSON-LD
 * blocks or microdata items, and maps them to the receipt kind they
 * stand for.
 */
object StructuredData {

    data class Found(val kind: ReceiptKind, val amount: String?)

    /**
     * The mapped kind plus a formatted total when one is declared.
     * Null when no known schema.org type is declared.
     */
    fun find(html: String): Found? {
        /**
         * Both encodings are collected; only which types appear matters, not their order or count.
         */
        val declared = (LD_TYPE.findAll(html) + MICRO_TYPE.findAll(html))
            .map { it.groupValues[1] }.toList()
        /**
         * TYPES order, not document order, picks the kind: a mail declaring both Order and
         * ParcelDelivery maps to SHIPPING.
         */
        val kind = TYPES.entries.firstOrNull { it.key in declared }?.value
            ?: return null
        /**
         * A known type with no price still counts and comes back with a null amount.
         */
        val number = (TOTAL_PRICE.find(html) ?: PRICE.find(html))
            ?.groupValues?.get(1)
            ?: return Found(kind, null)
        /**
         * The first currency key anywhere in the HTML applies to whichever price was found.
         */
        val cur = CURRENCY.find(html)?.groupValues?.get(1)
        /**
         * "491.07" becomes "491.07 €", "$491.07" or "£491.07"; any other code is appended, as
         * "491.07 CHF".
         */
        val amount = when (cur) {
            "EUR" -> "$number €"
            "USD" -> "$$number"
            "GBP" -> "£$number"
            null -> number
            else -> "$number $cur"
        }
        return Found(kind, amount)
    }

    data class Order(
        val number: String?,
        val items: List<Pair<String, String>>,
        val total: String?,
    )

    /**
     * Order number, line items (name to formatted price) and total
     * when the mail declares a schema.org Order; null otherwise. The
     * total falls back to the amount [find] reports.
     */
    fun order(html: String): Order? {
        /**
         * Also null when a type listed before Order in TYPES is declared too.
         */
        if (find(html)?.kind != ReceiptKind.ORDER) return null
        val currency = CURRENCY.find(html)?.groupValues?.get(1)
        /**
         * Only itemOffered objects without nested braces, followed directly by their offer's
         * price, yield a line.
         */
        val items = ITEM.findAll(html).map {
            it.groupValues[1] to money(currency, it.groupValues[2])
        }.toList()
        /**
         * Without a total key the fallback is PRICE's first hit, as formatted by find.
         */
        val total = TOTAL_PRICE.find(html)?.groupValues?.get(1)
            ?.let { money(currency, it) } ?: find(html)?.amount
        val number = ORDER_NUMBER.find(html)?.groupValues?.get(1)
        return Order(number, items, total)
    }

    /**
     * Mirrors the formatting in find; keep both in step so item prices and totals read alike.
     */
    private fun money(currency: String?, number: String): String =
        when (currency) {
            "EUR" -> "$number €"
            "USD" -> "$$number"
            "GBP" -> "£$number"
            null -> number
            else -> "$number $currency"
        }

    // ld+json "orderNumber" value.
    private val ORDER_NUMBER =
        Regex("""\"orderNumber\"\s*:\s*\"([^\"]{1,40})\"""")

    /** One entity of an order: the "name" inside itemOffered, followed
     *  by the offer's "price" as a bare or quoted number. */
    private val ITEM =
        Regex("""\"itemOffered\"\s*:\s*\{[^}]*?\"name\"\s*:\s*\"([^\"]{1,120})\"[^}]*\}\s*,\s*\"price\"\s*:\s*\"?([0-9]+(?:[.,][0-9]{1,2})?)\"?""")

    /** schema.org @type → the kind it pins. */
    private val TYPES = linkedMapOf(
        "ParcelDelivery" to ReceiptKind.SHIPPING,
        "Invoice" to ReceiptKind.BILL,
        "Order" to ReceiptKind.ORDER,
        "FlightReservation" to ReceiptKind.BOOKING,
        "LodgingReservation" to ReceiptKind.BOOKING,
        "EventReservation" to ReceiptKind.BOOKING,
        "TrainReservation" to ReceiptKind.BOOKING,
        "BusReservation" to ReceiptKind.BOOKING,
        "RentalCarReservation" to ReceiptKind.BOOKING,
        "FoodEstablishmentReservation" to ReceiptKind.BOOKING,
        "TaxiReservation" to ReceiptKind.BOOKING,
    )

    // Both encodings: ld+json `"@type":"Invoice"` and microdata's
    // itemtype="https://schema.org/Invoice"; ld+json takes the bare
    // type or an http(s) schema.org URL.
    private val LD_TYPE =
        Regex("""\"@type\"\s*:\s*\"(?:https?://schema\.org/)?([A-Za-z]+)\"""")
    /**
     * The match ignores case, but the captured type keeps its case, and the TYPES lookup is
     * case-sensitive.
     */
    private val MICRO_TYPE = Regex(
        """itemtype\s*=\s*["']https?://schema\.org/([A-Za-z]+)["']""",
        RegexOption.IGNORE_CASE,
    )

    // Price values: ld+json `"totalPaymentDue":"491.07"`, also inside
    // a nested object's "price" or "value" key.
    private val PRICE = Regex(
        """\"(?:totalPaymentDue|price|totalPrice)\"\s*:\s*""" +
            """(?:\{[^}]*?\"(?:price|value)\"\s*:\s*)?""" +
            """\"?([0-9]+(?:[.,][0-9]{1,2})?)\"?""",
    )

    // Total keys only; tried before PRICE, whose first hit may be a
    // line item's price.
    private val TOTAL_PRICE = Regex(
        """\"(?:totalPaymentDue|totalPrice)\"\s*:\s*""" +
            """(?:\{[^}]*?\"(?:price|value)\"\s*:\s*)?""" +
            """\"?([0-9]+(?:[.,][0-9]{1,2})?)\"?""",
    )

    private val CURRENCY = Regex(
        """\"(?:priceCurrency|currency)\"\s*:\s*\"([A-Z]{3})\"""",
    )
}
