package com.zaldera.mail.core.api

/**
 * Line measure of the reading surface: the width of the column the message body is laid out in.
 */
enum class ReadingMeasure {
    /** Cap the column to a readable measure. */
    COMFORTABLE,

    /** Let the reading pane span the full window. */
    FULL,
    /**
     * The semicolon ends the entry list, so members can follow it.
     */
    ;
}
