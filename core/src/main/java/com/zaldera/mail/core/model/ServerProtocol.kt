/*
 * Names the two server kinds a ServerConfig can describe.
 */
package com.zaldera.mail.core.model

enum class ServerProtocol { IMAP, SMTP }
