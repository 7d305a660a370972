/*
 * Lists three rule problem kinds; kotlinx.serialization encodes each enum constant by name.
 */
package com.zaldera.mail.core.rules

import kotlinx.serialization.Serializable

@Serializable
enum class RuleProblem { FOLDER_MISSING, IMPORTED_PARTIAL, BAD_PATTERN }
