/*
 * Each constant pairs a numeric reply code with a String.format template. getMsg fills the
 * template's %s slots, in order, from its arguments. The constant's name becomes the reply's key
 * field in PcrfJsonTools.appendStatus. Success uses 0, packet and parameter problems use the 100s,
 * CoA and storage problems use the 200s, and MySQL uses 300.
 */
package org.cyberix.softwlc.pcrf.common.pcrf

import java.util.Locale

/**
 * Status of a reply: its numeric code and the message template its arguments fill in.
 */
enum class PcrfErrorCode(val code: Int, val original: String) {
    success(0, "Success"),
    /**
     * For example, the arguments (2, 3, "disconnect") give "CoA processed: 2 of 3 succeeded,
     * command disconnect".
     */
    coaProcessed(1, "CoA processed: %s of %s succeeded, command %s"),
    incompletePacket(100, "Field '%s' not found in packet to %s"),
    unexpectedCommand(101, "Unexpected command '%s' at %s"),
    mandatoryParamNotFound(102, "Mandatory parameter '%s' not found"),
    brasIpNotFound(200, "NAS ip not found for CoA %s"),
    nasSecretNotFound(201, "NAS secret not found for %s"),
    unknownCoaCommand(202, "Unknown CoA command '%s'"),
    coaRequestFailed(203, "CoA request to %s failed: %s"),
    coaRejected(213, "NAS %s answered %s"),
    vrfNotFound(204, "VRF '%s' not found"),
    errorWhileGetVrf(205, "Error while get VRF '%s'"),
    errorWhileGetLruVrfList(206, "Error while get VRF list"),
    esrStorageReloadError(207, "Error while reload ESR storage: %s"),
    invalidVlanValue(208, "Invalid vlans '%s' of SSID %s@%s"),
    errorWhileGetShaper(209, "Error while get shaper '%s'"),
    dataTunnelBackupStatus(210, "Data tunnel is in backup status"),
    domainRadiusNotConfigured(211, "Domain RADIUS is not configured"),
    dataTunnelRadiusNotConfigured(212, "Data tunnel RADIUS is not configured"),
    mysqlStorageError(300, "MySQL storage '%s' error: %s");

    /**
     * A null locale formats with Locale.ROOT. Passing fewer arguments than %s slots throws
     * MissingFormatArgumentException, and extra arguments are ignored.
     */
    fun getMsg(locale: Locale?, vararg args: Any?): String = String.format(locale ?: Locale.ROOT, original, *args)
}
