-- Stand-in for the database server's catalog: the user view that the tool reads, as an H2 table.
CREATE SCHEMA IF NOT EXISTS SYS;
CREATE TABLE IF NOT EXISTS SYS.DBA_USERS (
  USERNAME      VARCHAR(128) PRIMARY KEY,
  PASSWORD      VARCHAR(128),
  EXTERNAL_NAME VARCHAR(4000)
);
MERGE INTO SYS.DBA_USERS KEY (USERNAME) VALUES
  ('SCOTT', 'GLOBAL', 'cn=scott,o=example'),
  ('ADAMS', 'GLOBAL', NULL),
  ('BLAKE', 'tiger', NULL);
