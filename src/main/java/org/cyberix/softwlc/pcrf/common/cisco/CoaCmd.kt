package org.cyberix.softwlc.pcrf.common.cisco

/**
 * CoA sub-commands, sent in the "subCommand" field.
 */
enum class CoaCmd {
    servicesReauth,
    filtersReauth,
    appsReauth,
    dataTunnelCreate,
    dataTunnelUpLocation,
    domainUpdate,
    disconnect,
    activateService,
    deactivateService,
    sessionQuery,
    accountLoggon
}
