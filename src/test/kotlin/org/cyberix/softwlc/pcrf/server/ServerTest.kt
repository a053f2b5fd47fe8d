/*
 * Checks the database helpers that run at server start against the live test database, with one
 * Vert.x instance shared by all three tests. checkConnections must complete when every configured
 * database answers. It must throw a RuntimeException and log the failing database when one URL
 * points at a missing schema. loadRoot must answer the top-level domain, or "root" when the
 * DOMAINS table is empty.
 */
package org.cyberix.softwlc.pcrf.server

import io.vertx.core.json.JsonObject
import io.vertx.rxjava.core.Vertx
import org.cyberix.softwlc.hazelcast.common.DbConst
import org.cyberix.softwlc.pcrf.TestDb
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerTest {
    private val vertx = Vertx.vertx()

    @AfterAll
    fun close() = vertx.close()

    @Test
    fun checkConnectionsSucceedsWhenAllDatabasesAnswer() {
        TestDb.exec("")
        // toBlocking().value() waits for the Rx Single and rethrows its error, so a failed check
        // fails the test.
        CheckerDb(vertx, JsonObject()).checkConnections().toBlocking().value()
    }

    @Test
    fun checkConnectionsFailsAndLogsWhenOneDatabaseIsMissing() {
        TestDb.exec("")
        val logged = mutableListOf<String>()
        // Captures every message that the CheckerDb logger publishes, so the test can prove that
        // the failure was reported and not only thrown.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { logged.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        Logger.getLogger(CheckerDb::class.java.name).addHandler(handler)
        // Only the ems entry is overridden, and the default is copied before its url is changed.
        // The other databases keep their defaults and should still answer.
        val config = JsonObject().put("sql.ems", DbConst.EMS_DB_DEFAULT.copy()
                .put("url", "jdbc:mariadb://localhost:3306/no_such_database"))
        assertThrows(RuntimeException::class.java) {
            CheckerDb(vertx, config).checkConnections().toBlocking().value()
        }
        // The handler is removed before the assertion, so it does not keep collecting messages
        // from later tests.
        Logger.getLogger(CheckerDb::class.java.name).removeHandler(handler)
        assertTrue(logged.any { it.startsWith("Not connection to ems-db") }, logged.toString())
    }

    @Test
    fun loadRootReturnsTheTopDomainOrRoot() {
        TestDb.exec("cyberix_ems", "DELETE FROM DOMAINS")
        // With no rows in DOMAINS, loadRoot falls back to "root".
        assertEquals("root", ServerUtils.loadRoot(vertx, JsonObject()).toBlocking().value())
        // Only the row with parentId 0 is top-level, so "top" is expected rather than "child.top".
        TestDb.exec("cyberix_ems", "INSERT INTO DOMAINS (parentId, name) VALUES (0, 'top'), (1, 'child.top')")
        assertEquals("top", ServerUtils.loadRoot(vertx, JsonObject()).toBlocking().value())
    }
}
