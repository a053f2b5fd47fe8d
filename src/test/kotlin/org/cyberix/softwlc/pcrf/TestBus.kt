/*
 * Holds shared test fixtures: one Hazelcast member joined only over loopback TCP, one plain
 * Vert.x, and a NAS process. Each lazy value starts its part once, on first use. coaExecutor
 * touches nas first, so the map entries exist and the NAS is listening before the verticle
 * deploys. deploy, request and eventually block the test thread with timeouts, so failures surface
 * as exceptions.
 */
package org.cyberix.softwlc.pcrf

import com.hazelcast.config.Config
import com.hazelcast.core.Hazelcast
import com.hazelcast.core.HazelcastInstance
import io.vertx.core.AsyncResult
import io.vertx.core.DeploymentOptions
import io.vertx.core.Verticle
import io.vertx.core.Vertx
import io.vertx.core.eventbus.DeliveryOptions
import io.vertx.core.eventbus.ReplyException
import io.vertx.core.json.JsonObject
import org.cyberix.softwlc.hazelcast.mysql.NasValue
import org.cyberix.softwlc.pcrf.hazelcast.vrf.VrfValue
import org.cyberix.softwlc.pcrf.vertx.radius.verticle.BrasCoaExecutorVerticle
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * One Hazelcast member on loopback and one Vert.x for the tests of the verticles.
 */
object TestBus {
    /**
     * Multicast is off and TCP join targets only loopback, with its own group name, so the member
     * forms a cluster with no other machine.
     */
    val hazelcast: HazelcastInstance by lazy { Hazelcast.newHazelcastInstance(Config().apply {
        setProperty("hazelcast.phone.home.enabled", "false")
        groupConfig.name = "pcrf-test"
        networkConfig.interfaces.setEnabled(true).addInterface("127.0.0.1")
        networkConfig.join.multicastConfig.isEnabled = false
        networkConfig.join.tcpIpConfig.setEnabled(true).addMember("127.0.0.1")
    }) }
    val vertx: Vertx = Vertx.vertx()

    /**
     * The NAS stand-in at 127.0.0.1:13799, known to the mysqlNas and vrf maps.
     */
    val nas: NasProcess by lazy {
        // The NAS entry and the VRF entry carry the same port and secret the process is started
        // with.
        hazelcast.getMap<String, NasValue>("mysqlNas").put("127.0.0.1", NasValue("nas-secret", false))
        hazelcast.getMap<String, VrfValue>("vrf").put("1", VrfValue(13799, "nas-secret"))
        NasProcess(13799, "nas-secret")
    }

    /**
     * A Unit lazy: reading it deploys the verticle exactly once for all tests.
     */
    val coaExecutor: Unit by lazy {
        nas
        // One attempt and one-unit timeouts and periods keep the tests short.
        deploy(BrasCoaExecutorVerticle(), JsonObject().put("bras.coa", JsonObject()
                .put("remote.coa.port", 13799).put("coa.timeout", 1).put("coa.attempts", 1).put("log.clean.period.s", 1)
                .put("log.store.period", JsonObject().put("period", 1).put("unit", "D"))))
    }

    fun deploy(verticle: Verticle, config: JsonObject) {
        val done = CompletableFuture<AsyncResult<String>>()
        vertx.deployVerticle(verticle, DeploymentOptions().setConfig(config)) { done.complete(it) }
        val result = done.get(30, TimeUnit.SECONDS)
        // Rethrows the deploy failure's own cause; a deploy taking over 30 seconds fails with a
        // timeout instead.
        if (result.failed()) throw result.cause()
    }

    /**
     * The reply's body, or the failure code and message the consumer failed the request with.
     */
    fun request(address: String, body: JsonObject, vertx: Vertx = this.vertx): JsonObject {
        val done = CompletableFuture<JsonObject>()
        // The 15-second send timeout ends before the 20-second wait, so an unanswered request
        // returns as a failure object, not a wait timeout.
        vertx.eventBus().request<JsonObject>(address, body, DeliveryOptions().setSendTimeout(15000)) {
            done.complete(if (it.succeeded()) it.result().body() else (it.cause() as ReplyException).let { e ->
                JsonObject().put("failureCode", e.failureCode()).put("failure", e.message)
            })
        }
        return done.get(20, TimeUnit.SECONDS)
    }

    /**
     * Waits until [check] holds.
     */
    fun eventually(timeoutMs: Long = 10000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!check()) {
            // The deadline is checked only after a failed check, so a condition met at the last
            // poll still passes; polls come every 100 ms.
            check(System.currentTimeMillis() < end) { "condition not reached in time" }
            Thread.sleep(100)
        }
    }
}

/**
 * The NAS stand-in of stubs/, run as its own process; lines() has what it printed of each request.
 */
class NasProcess(port: Int, secret: String) {
    val lines = LinkedBlockingQueue<String>()
    /**
     * Runs the single-file Java source with the test classpath; stderr is merged, so its errors
     * land in lines too.
     */
    private val process = ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "stubs/NasStandIn.java",
            port.toString(), secret).redirectErrorStream(true).start()

    init {
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        // A daemon reader thread, so it never keeps the JVM alive.
        Thread { process.inputStream.bufferedReader().forEachLine { lines.add(it) } }.apply { isDaemon = true }.start()
        // Blocks up to 20 seconds for the first line, which must announce listening.
        check(next().contains("listening")) { "NAS stand-in did not start" }
    }

    fun next(): String = lines.poll(20, TimeUnit.SECONDS) ?: error("NAS stand-in printed nothing")
}
