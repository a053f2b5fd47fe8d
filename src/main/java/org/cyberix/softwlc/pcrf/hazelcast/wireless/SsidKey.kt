/*
 * Serializable key whose equality covers ssid, domain and the nullable apDomain.
 */
package org.cyberix.softwlc.pcrf.hazelcast.wireless

import java.io.Serializable

data class SsidKey(val ssid: String, val domain: String, val apDomain: String?) : Serializable
