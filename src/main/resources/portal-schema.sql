-- The audit portal's schema, applied by DBHelper when it opens the database.
CREATE TABLE IF NOT EXISTS portal_partner (
  partner_id NUMBER(19) PRIMARY KEY,
  full_name VARCHAR2(256), short_name VARCHAR2(64),
  contact1_name VARCHAR2(128), contact1_title VARCHAR2(128), contact1_email VARCHAR2(128),
  contact2_name VARCHAR2(128), contact2_title VARCHAR2(128), contact2_email VARCHAR2(128),
  url VARCHAR2(256), portal_theme VARCHAR2(64), support_contact_email VARCHAR2(128),
  license_agreement_version VARCHAR2(32));

CREATE TABLE IF NOT EXISTS portal_partner_options (
  partner_id NUMBER(19) PRIMARY KEY,
  persist_config CHAR(1), persist_reports CHAR(1), partner_wip VARCHAR2(256),
  logo VARCHAR2(256), logo_ext VARCHAR2(8), logo_width NUMBER(19), logo_height NUMBER(19),
  max_config_size_bytes NUMBER(19), max_users NUMBER(19), max_managers NUMBER(19),
  max_audits_per_hour NUMBER(19), max_audits_per_day NUMBER(19), max_audits_per_month NUMBER(19),
  disclaimer VARCHAR2(4000));

CREATE TABLE IF NOT EXISTS portal_partner_users (
  partner_id NUMBER(19) NOT NULL, user_id VARCHAR2(128) NOT NULL, customer_id NUMBER(19),
  password_hash VARCHAR2(64), full_name VARCHAR2(256), email VARCHAR2(128),
  is_active CHAR(1), role VARCHAR2(64), accepted_license CHAR(1),
  account_last_modified_by VARCHAR2(128), account_last_update_from_ip VARCHAR2(64),
  PRIMARY KEY (partner_id, user_id));

CREATE TABLE IF NOT EXISTS portal_partner_customers (
  partner_id NUMBER(19) NOT NULL, customer_id NUMBER(19) NOT NULL, customer_name VARCHAR2(256),
  customer_contact_name VARCHAR2(256), customer_email VARCHAR2(128), customer_phone VARCHAR2(64),
  security_key VARCHAR2(128), created TIMESTAMP, created_by VARCHAR2(128),
  last_modified TIMESTAMP, last_modified_by VARCHAR2(128),
  last_update_from_ip VARCHAR2(64), last_update_from_hostn VARCHAR2(256),
  PRIMARY KEY (partner_id, customer_id));

CREATE TABLE IF NOT EXISTS portal_audit_jobs (
  job_id VARCHAR2(32) PRIMARY KEY, partner_id NUMBER(19), user_id VARCHAR2(128),
  job_type VARCHAR2(32), remote_ip VARCHAR2(64), num_devices NUMBER(19), num_audits NUMBER(19),
  start_time TIMESTAMP, end_time TIMESTAMP);

CREATE TABLE IF NOT EXISTS portal_audits (
  server_audit_handle VARCHAR2(64), audit_job_id VARCHAR2(32), partner_id NUMBER(19),
  device_name VARCHAR2(256), audit_type VARCHAR2(128), status NUMBER(19),
  status_message VARCHAR2(1024), cause_code NUMBER(19));

CREATE SEQUENCE IF NOT EXISTS portal_audit_seq;
CREATE SEQUENCE IF NOT EXISTS portal_customer_id_seq;

MERGE INTO portal_partner KEY (partner_id) VALUES (1, 'Galvivex Networks', 'galvivex',
  'Portal Administrator', 'Administrator', 'admin@localhost', NULL, NULL, NULL,
  'https://localhost/portal', 'default', 'support@localhost', '1.0');

MERGE INTO portal_partner_options KEY (partner_id) VALUES (1, 'F', 'F', '/tmp', NULL, NULL, 0, 0,
  8388608, 128, 8, 100, 1000, 10000, NULL);
