package com.zaldera.mail.store.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries of Folder.sq. The store reads and writes folders over plain JDBC, so no query is declared
 * here.
 */
public class FolderQueries(
  driver: SqlDriver,
) : TransacterImpl(driver)
