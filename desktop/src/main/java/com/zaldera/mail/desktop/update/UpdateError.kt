/*
 * Categories used to classify update failures for UpdateException.
 */
package com.zaldera.mail.desktop.update

enum class UpdateError { OFFLINE, BAD_FEED, BAD_SIGNATURE, BAD_DOWNLOAD, INSTALL_FAILED }
