package com.zaldera.mail.ui.main

import com.zaldera.mail.core.model.Folder
import com.zaldera.mail.core.model.FolderId

/** Id → parentId lookup over the folders keyed by id. */
private class FolderParentLookup(private val byId: Map<FolderId, Folder>) :
    (FolderId) -> FolderId? {
    /**
     * An unknown id and a folder with no parent both give null.
     */
    override fun invoke(id: FolderId): FolderId? = byId[id]?.parentId
}
