// Removed from MailRules.start() (first commit): the inbox-tabs collector, on names that exist nowhere.
package com.zaldera.mail.desktop

import com.zaldera.mail.core.api.LocalChange
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onStart

        // Reacciona a los cambios de ajustes de la bandeja (filtro / pestañas).
        jobs += scope.launch {
            services.settings.values
                .map { it.inboxTabs to it.inboxSplitByTabs }
                .distinctUntilChanged()
                .flatMapLatest { (sel, split) ->
                    services.sync.localChanges
                        .filter {
                            (it is LocalChange.FilterChanged && sel) ||
                                (it is LocalChange.SpecialTabChanged && split)
                        }
                        .map { it::class }
                        .distinctUntilChanged()
                        .onStart { emit(LocalChange.FilterChanged::class) }
                }
                .distinctUntilChanged()
                .collect {
                    // Reads the current settings rather than the pair captured by the flow.
                    if (services.settings.load().inboxTabs) services.onInboxFilterChanged()
                    if (services.settings.load().inboxSplitByTabs) services.onInboxTabsChanged()
                }
        }
