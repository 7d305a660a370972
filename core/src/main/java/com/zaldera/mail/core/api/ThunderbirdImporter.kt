package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.Account
import com.zaldera.mail.core.model.AccountId

/**
 * Imports a Thunderbird profile.
 */
interface ThunderbirdImporter {
    /** Finds Thunderbird profiles present on this computer. */
    suspend fun findProfiles(): List<ThunderbirdProfile>

    /** Reads a profile into an import plan. */
    suspend fun readProfile(profile: ThunderbirdProfile): ImportPlan

    /**
     * Decrypts the profile's passwords (`key4.db` + `logins.json`) keyed by account id.
     */
    suspend fun decryptPasswords(
        profile: ThunderbirdProfile,
        plan: ImportPlan,
    ): Map<AccountId, ImportedSecrets>

    /** Same as [readProfile]. */
    suspend fun preview(profile: ThunderbirdProfile): ImportPlan = readProfile(profile)

    /**
     * Persists the accounts of [plan], with their passwords when [includePasswords] is set.
     */
    suspend fun import(
        profile: ThunderbirdProfile,
        plan: ImportPlan,
        includePasswords: Boolean,
    ): ImportResult

    /**
     * Installs the passwords of [accounts] from the profile. By default nothing is imported and
     * every account is reported as unresolved.
     */
    suspend fun importPasswords(
        profile: ThunderbirdProfile,
        accounts: List<Account>,
    ): PasswordImportReport =
        PasswordImportReport(
            saved = emptySet(),
            missing = accounts.map { it.id }.toSet(),
            problem = PasswordProblem.UNREADABLE,
            detail = "no implementado",
        )
}
