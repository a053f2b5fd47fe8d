package org.cyberix.softwlc.pcrf.common.pcrf;

/**
 * Field names of the JSON messages. A Java enum, so that a constant may be called "name".
 */
public enum JsonMsgLabel {
    _id,
    amount,
    ap_domain,
    ap_id,
    ap_ip,
    apps_id,
    args,
    avpair,
    callingstationid,
    coa_type,
    code,
    command,
    complete_date,
    data,
    evicted,
    filter_id,
    key,
    limit,
    message,
    name,
    nas_ip,
    node_id,
    offset,
    port,
    queued_date,
    secret,
    sender,
    service_list,
    service_name,
    session,
    ssid_domain,
    ssid_name,
    ssid_shaper_list,
    subCommand,
    vrf
}
