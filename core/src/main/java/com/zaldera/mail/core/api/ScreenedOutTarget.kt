/*
 * Names three targets for screened-out items: folder, junk, or trash.
 */
package com.zaldera.mail.core.api

enum class ScreenedOutTarget {
    FOLDER,

    JUNK,

    TRASH;
}
