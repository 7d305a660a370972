package com.zaldera.mail.core.pro.newsletters

/** Structured view of RFC 8601 `Authentication-Results`: the authserv-id and the DKIM-pass domains.
 *  [parse] reads one header value; [dkimAligned] checks a DKIM-pass domain aligns with the sender's. */
internal data class AuthResults(val authservId: String, val dkimPass: List<String>) {
    companion object {
        /** Parse an `Authentication-Results` value; null if it isn't parseable. */
        fun parse(header: String?): AuthResults? {
            if (header == null) return null
            // Folded header lines are joined first so a token split across lines is still read as
            // one.
            val unfolded = header.replace(Regex("[\\r\\n]+"), " ")
            val s = stripComments(unfolded) ?: return null
            val value = s.trim().ifEmpty { return null }
            // Semicolons inside quoted strings do not split a resinfo.
            val parts = splitUnquoted(value, ';').map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.isEmpty()) return null
            val first = parts[0]
            // The first part counts as the authserv-id only if its first word has no '=';
            // otherwise the id stays empty and every part is a resinfo.
            val hasAuthServId = !first.substringBefore(' ').contains('=')
            val authservId = if (hasAuthServId) first.substringBefore(' ').trim().lowercase() else ""
            val resinfos = if (hasAuthServId) parts.drop(1) else parts
            val dkimPass = ArrayList<String>()
            for (r in resinfos) {
                val tokens = r.split(Regex("\\s+")).filter { it.isNotEmpty() }
                val methodResult = tokens.firstOrNull() ?: continue
                if (!methodResult.substringBefore('=').equals("dkim", true)) continue
                if (!methodResult.substringAfter('=').equals("pass", true)) continue
                val props = tokens.drop(1).mapNotNull { t ->
                    val eq = t.indexOf('=')
                    // Tokens without '=', or starting with it, are skipped; a repeated key keeps
                    // its last value.
                    if (eq > 0) t.substring(0, eq).lowercase() to t.substring(eq + 1).trim('"') else null
                }.toMap()
                // header.d wins; otherwise header.i=@news.example.com gives news.example.com.
                val d = props["header.d"] ?: props["header.i"]?.substringAfter('@')
                // Single-label domains are dropped.
                d?.lowercase()?.trim('.')?.takeIf { it.contains('.') }?.let { dkimPass.add(it) }
            }
            return AuthResults(authservId, dkimPass.distinct())
        }

        /** True iff [topmost] (the topmost `Authentication-Results`) names the *trusted*
         *  [trustedAuthserv] AND carries a DKIM-pass domain aligned with the sender's domain. */
        fun dkimAligned(topmost: AuthResults?, trustedAuthserv: String?, fromEmail: String): Boolean {
            // Exact match: parsed ids are lowercased, so a mixed-case trustedAuthserv never
            // matches.
            if (topmost == null || trustedAuthserv == null || topmost.authservId != trustedAuthserv) return false
            val fromDomain = fromEmail.substringAfter('@', "").lowercase().trim('.').takeIf { it.contains('.') } ?: return false
            return topmost.dkimPass.any { Domains.aligned(it, fromDomain) }
        }

        /** Discover the authserv id seen with the most distinct organizational domains among [samples],
         *  counting only ids seen with at least [minDomains] of them. */
        fun trustedAuthserv(samples: List<Pair<String, AuthResults?>>, minDomains: Int = 2): String? {
            // On a tie, the id seen first in samples wins.
            return samples.filter { it.second != null }
                .groupBy({ it.second!!.authservId }, { Domains.organizational(it.first) })
                .mapValues { it.value.toSet().size }
                .filter { it.value >= minDomains }
                .maxByOrNull { it.value }?.key
        }
    }
}
