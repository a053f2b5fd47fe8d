package org.cyberix.softwlc.pcrf.common

/**
 * Time units of the configuration, with their length in minutes.
 */
enum class ConfigTimeUnit(val min: Int) {
    M(1),
    H(60),
    D(1440)
}
