package com.zaldera.mail.store.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries of Account.sq. The store reads and writes accounts over plain JDBC, so no query is
 * declared here.
 */
public class AccountQueries(
  driver: SqlDriver,
) : TransacterImpl(driver)
