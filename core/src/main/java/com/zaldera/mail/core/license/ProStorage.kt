/*
 * Declares read-write licence, token, metadata and revoked properties, where only meta is
 * non-null.
 */
package com.zaldera.mail.core.license

interface ProStorage {
    var licence: String?
    var token: String?
    var meta: ProMeta
    var revoked: String?
}
