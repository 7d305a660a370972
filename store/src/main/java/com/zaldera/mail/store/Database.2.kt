/*
 * Wraps JDBC so callers pass SQL with positional arguments: query and update prepare a statement,
 * bind each argument through bind, run it and close it via use. bind maps nulls and common Kotlin
 * types to setters, storing Booleans as 1 or 0, which bool reads back.
 */
package com.zaldera.mail.store

import java.sql.Connection
import java.sql.PreparedStatement
import java.sql.ResultSet

/**
 * Thin JDBC helpers.
 */

inline fun <T> Connection.query(sql: String, args: Array<out Any>, mapper: (ResultSet) -> T): List<T> =
    prepareStatement(sql).use { ps ->
        ps.bindAll(args)
        ps.executeQuery().use { rs ->
            val out = ArrayList<T>()
            // The mapper runs while the ResultSet is open; it must not keep rs, which closes once
            // use returns.
            while (rs.next()) out.add(mapper(rs))
            out
        }
    }

fun Connection.update(sql: String, vararg args: Any): Int =
    prepareStatement(sql).use { ps ->
        ps.bindAll(args)
        // Returns the row count that executeUpdate reports.
        ps.executeUpdate()
    }

fun PreparedStatement.bindAll(args: Array<out Any>) {
    // JDBC parameters are 1-based, so args[0] binds to parameter 1.
    args.forEachIndexed { i, a -> bind(i + 1, a) }
}

@JvmName("bindAllOf")
fun PreparedStatement.bindAll(vararg args: Any?): Unit = args.forEachIndexed { i, a -> bind(i + 1, a) }

/** Binds [args] in order, nulls included, to the parameters of [ps]. */
@JvmName("bindAllTo")
fun bindAll(ps: PreparedStatement, args: Array<out Any?>): Unit {
    args.forEachIndexed { i, a -> ps.bind(i + 1, a) }
}

fun PreparedStatement.bind(i: Int, a: Any?) = when (a) {
    null -> setNull(i, java.sql.Types.NULL)
    is String -> setString(i, a)
    is Long -> setLong(i, a)
    is Int -> setInt(i, a)
    is Boolean -> setInt(i, if (a) 1 else 0)
    is Double -> setDouble(i, a)
    else -> setString(i, a.toString())
}

/** JDBC returns 0 for NULL ints; this is explicit about it. */
fun ResultSet.longOrNull(i: Int): Long? = getLong(i).let { if (wasNull()) null else it }
/**
 * A NULL column reads as false, since getInt yields 0.
 */
fun ResultSet.bool(i: Int): Boolean = getInt(i) != 0
