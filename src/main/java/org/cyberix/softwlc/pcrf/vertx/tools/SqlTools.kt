/*
 * Closes a connection without waiting, logging a failed close instead of passing it on.
 */
package org.cyberix.softwlc.pcrf.vertx.tools

import io.vertx.core.logging.Logger
import io.vertx.rxjava.ext.sql.SQLConnection

object SqlTools {
    fun closeRx(conn: SQLConnection, logger: Logger) {
        conn.rxClose().subscribe({}, { logger.error("Error while close SQL connection", it) })
    }
}
