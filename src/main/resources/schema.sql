CREATE TABLE IF NOT EXISTS ROLE_PRINCIPALS (ROLE_NAME VARCHAR NOT NULL, PRINCIPAL_NAME VARCHAR NOT NULL, PRIMARY KEY (ROLE_NAME, PRINCIPAL_NAME));
-- CI_ID is null for a global permission.
CREATE TABLE IF NOT EXISTS ROLE_PERMISSIONS (ROLE_NAME VARCHAR NOT NULL, PERMISSION_NAME VARCHAR NOT NULL, CI_ID VARCHAR);
MERGE INTO ROLE_PRINCIPALS KEY (ROLE_NAME, PRINCIPAL_NAME) VALUES ('admin', 'admin');
MERGE INTO ROLE_PERMISSIONS KEY (ROLE_NAME, PERMISSION_NAME) VALUES ('admin', 'admin', NULL);
-- Filled by the task engine, which is not part of this program.
CREATE TABLE IF NOT EXISTS ARCHIVED_TASKS (task_id VARCHAR PRIMARY KEY, task_type VARCHAR, status VARCHAR, owner VARCHAR, start_date TIMESTAMP, end_date TIMESTAMP,
    failures INT, worker_name VARCHAR, application VARCHAR, application_internal_id INT, environment VARCHAR, environment_internal_id INT, packages VARCHAR,
    rolled_back BOOLEAN, control_task_name VARCHAR, target_ci VARCHAR, description VARCHAR, task_details VARCHAR);
