/*
 * Loads the schema once on first use, then offers one fresh connection per call for statements and
 * queries.
 */
package org.cyberix.softwlc.pcrf

import java.sql.Connection
import java.sql.DriverManager

/**
 * Creates the databases from the shipped schema, and runs statements against them.
 */
object TestDb {
    init {
        val schema = TestDb::class.java.getResource("/schema.sql")!!.readText()
        // The schema is split at each semicolon, whole-line comments are removed, and empty
        // chunks, such as the one after the last semicolon, are skipped.
        connect("").use { conn ->
            schema.split(";").map { it.lines().filterNot { l -> l.trim().startsWith("--") }.joinToString("\n").trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { conn.createStatement().use { st -> st.execute(it) } }
        }
    }

    fun connect(db: String): Connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/$db", "root", "")

    fun exec(db: String, vararg sql: String) = connect(db).use { conn ->
        sql.forEach { s -> conn.createStatement().use { it.execute(s) } }
    }

    fun <T> query(db: String, sql: String, row: (java.sql.ResultSet) -> T): List<T> = connect(db).use { conn ->
        conn.createStatement().use { st ->
            st.executeQuery(sql).use { rs -> generateSequence { if (rs.next()) row(rs) else null }.toList() }
        }
    }
}
