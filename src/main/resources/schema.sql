-- The databases of the PCRF back end and the tables it reads and writes.
CREATE DATABASE IF NOT EXISTS cyberix_pcrf;
CREATE DATABASE IF NOT EXISTS cyberix_ems;
CREATE DATABASE IF NOT EXISTS radius;
CREATE DATABASE IF NOT EXISTS auth_service;

CREATE TABLE IF NOT EXISTS cyberix_ems.DOMAINS (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    parentId BIGINT NOT NULL DEFAULT 0,
    name VARCHAR(255)
);

-- The EMS tree: objects (ESR, WEP, NODE, ...) under their parent pid, and their properties.
CREATE TABLE IF NOT EXISTS cyberix_ems.CYBERIX_MAIN_TREE (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid BIGINT,
    etype VARCHAR(32) NOT NULL,
    esubtype VARCHAR(32),
    ename VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS cyberix_ems.CYBERIX_OBJ_PROP (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    pid BIGINT NOT NULL,
    ename VARCHAR(64) NOT NULL,
    evalue VARCHAR(255)
);

-- The CoA log: one row a CoA sent to a NAS, with its args, avpairs and service list.
CREATE TABLE IF NOT EXISTS cyberix_pcrf.coalog (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    command VARCHAR(64),
    subCommand VARCHAR(64),
    coa_type VARCHAR(16),
    nas_ip VARCHAR(64),
    session VARCHAR(255),
    vrf VARCHAR(64),
    node_id VARCHAR(255),
    code INT,
    message_key VARCHAR(64),
    message VARCHAR(1024),
    ap_ip VARCHAR(64),
    filter_id VARCHAR(255),
    service_name VARCHAR(255),
    apps_id VARCHAR(255),
    queued_date DATETIME(3),
    complete_date DATETIME(3),
    callingstationid VARCHAR(64)
);

CREATE TABLE IF NOT EXISTS cyberix_pcrf.coalog_args (
    coalog_id BIGINT NOT NULL,
    arg_number INT NOT NULL,
    arg VARCHAR(1024),
    FOREIGN KEY (coalog_id) REFERENCES cyberix_pcrf.coalog (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS cyberix_pcrf.coalog_avpairs (
    coalog_id BIGINT NOT NULL,
    avpair VARCHAR(1024),
    FOREIGN KEY (coalog_id) REFERENCES cyberix_pcrf.coalog (id) ON DELETE CASCADE
);

CREATE TABLE IF NOT EXISTS cyberix_pcrf.coalog_service_list (
    coalog_id BIGINT NOT NULL,
    service VARCHAR(255),
    FOREIGN KEY (coalog_id) REFERENCES cyberix_pcrf.coalog (id) ON DELETE CASCADE
);

-- Shapers of AP domains, and the SSIDs each shaper serves.
CREATE TABLE IF NOT EXISTS cyberix_pcrf.shapers (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    ap_domain VARCHAR(255) NOT NULL UNIQUE,
    up_rate INT,
    down_rate INT
);

CREATE TABLE IF NOT EXISTS cyberix_pcrf.ssid_shapers (
    shaper_id BIGINT NOT NULL,
    ssid_name VARCHAR(64) NOT NULL,
    ssid_domain VARCHAR(255) NOT NULL,
    FOREIGN KEY (shaper_id) REFERENCES cyberix_pcrf.shapers (id) ON DELETE CASCADE
);

-- SSIDs with their vlans (a comma list), portal and VRF, ap_domain set for the SSID of one AP domain.
CREATE TABLE IF NOT EXISTS cyberix_pcrf.ssid (
    name VARCHAR(64) NOT NULL,
    domain VARCHAR(255) NOT NULL,
    ap_domain VARCHAR(255) NOT NULL DEFAULT '',
    vlans VARCHAR(255),
    portal_name VARCHAR(255),
    vrf VARCHAR(64),
    PRIMARY KEY (name, domain, ap_domain)
);

-- The NASes that CoA is sent to: their secret, and whether the VRF's port and secret apply.
CREATE TABLE IF NOT EXISTS radius.nas (
    nasname VARCHAR(128) NOT NULL PRIMARY KEY,
    secret VARCHAR(64) NOT NULL,
    use_vrf TINYINT(1) NOT NULL DEFAULT 0
);

-- VRFs with the CoA port and secret of their NASes.
CREATE TABLE IF NOT EXISTS cyberix_pcrf.vrf (
    name VARCHAR(64) NOT NULL PRIMARY KEY,
    port INT NOT NULL,
    secret VARCHAR(64) NOT NULL
);
