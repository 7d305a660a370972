package com.zaldera.mail.core.api

import com.zaldera.mail.core.model.AccountId
import kotlinx.coroutines.flow.StateFlow

/**
 * Manages email templates and the app-wide home account.
 */
interface TemplateService {
    /**
     * A StateFlow always holds a current value, so new collectors immediately receive the latest
     * template list.
     */
    val templates: StateFlow<List<Template>>

    /** The app-wide home account. */
    val homeAccount: StateFlow<AccountId?>

    /** Pull the latest templates from persistence. */
    suspend fun refresh()

    /** Add or replace a template. */
    suspend fun save(template: Template): Template

    suspend fun delete(id: String)

    /** Increment the use counter. */
    suspend fun markUsed(id: String)

    suspend fun setHomeAccount(id: AccountId)

    /**
     * One-shot import from other signed-in accounts. Returns how many templates were newly added.
     */
    suspend fun importFromOtherAccounts(): Int
}
