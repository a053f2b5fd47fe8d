package org.cyberix.softwlc.pcrf.vertx.radius.verticle

import io.vertx.core.AsyncResult
import io.vertx.core.Future
import io.vertx.core.Handler
import io.vertx.core.json.JsonArray
import io.vertx.rxjava.ext.sql.SQLConnection

object EmsTreeStorageToolsVersion2 {

    /**
     * The domain of an EMS tree object: its Domain property or, when it has none and [inherited] is
     * set, the domain of its parent. Null when no object up the tree has one.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getDomain(id: Long, inherited: Boolean, conn: SQLConnection, handler: Handler<AsyncResult<T>>) {
        conn.rxQuerySingleWithParams(DOMAIN_SQL, JsonArray().add(id)).subscribe({ row ->
            val domain = row?.getString(0)
            val parent = row?.getLong(1)
            if (domain == null && inherited && parent != null && parent != id) {
                getDomain(parent, true, conn, handler)
            } else {
                handler.handle(Future.succeededFuture(domain as T))
            }
        }, { handler.handle(Future.failedFuture(it)) })
    }

    private const val DOMAIN_SQL = "SELECT p.evalue, t.pid FROM CYBERIX_MAIN_TREE AS t " +
            "LEFT JOIN CYBERIX_OBJ_PROP AS p ON p.pid=t.id AND p.ename='Domain' WHERE t.id=?"
}
