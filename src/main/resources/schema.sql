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
