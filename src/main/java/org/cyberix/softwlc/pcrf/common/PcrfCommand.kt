package org.cyberix.softwlc.pcrf.common

/**
 * Command names carried in the "command" field of event-bus messages.
 */
enum class PcrfCommand {
    sendBrasCoa,
    getCoaLog,
    reloadEsrList,
    getEsrList,
    getVrf,
    getLruVrfList,
    ssidChanged,
    shaperChanged,
    shaperInserted,
    shaperDeleted,
    shaperEvict,
    shaperGet,
    shaperEvictLocal,
    cleanSubnetsForAp
}
