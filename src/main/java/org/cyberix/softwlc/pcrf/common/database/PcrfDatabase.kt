package org.cyberix.softwlc.pcrf.common.database

/**
 * Storages of the pcrf database; each name is also the name of its Hazelcast map.
 */
enum class PcrfDatabase {
    vrf
}
