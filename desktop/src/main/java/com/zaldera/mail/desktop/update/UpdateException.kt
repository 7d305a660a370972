/*
 * Exception carrying an UpdateError category plus message and optional cause.
 */
package com.zaldera.mail.desktop.update

class UpdateException(val error: UpdateError, message: String, cause: Throwable? = null) :
    Exception(message, cause)
