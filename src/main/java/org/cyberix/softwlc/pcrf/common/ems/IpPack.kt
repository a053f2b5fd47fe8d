/*
 * Holds an IP string with its domain; equality compares both.
 */
package org.cyberix.softwlc.pcrf.common.ems

data class IpPack(val ip: String, val domain: String)
