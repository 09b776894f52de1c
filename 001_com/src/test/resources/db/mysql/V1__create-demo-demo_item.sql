CREATE TABLE demo_item (id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, name VARCHAR(64) NOT NULL);
-- the worknode scripts ran first
INSERT INTO worker_node (host_name, port, type, launch_date, modified, created)
VALUES ('demo', '0', 1, CURRENT_DATE, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
