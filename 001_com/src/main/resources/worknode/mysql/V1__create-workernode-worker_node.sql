CREATE TABLE worker_node (
    id          BIGINT      NOT NULL AUTO_INCREMENT PRIMARY KEY,
    host_name   VARCHAR(64) NOT NULL,
    port        VARCHAR(64) NOT NULL,
    type        INT         NOT NULL,
    launch_date DATE        NOT NULL,
    modified    TIMESTAMP   NOT NULL,
    created     TIMESTAMP   NOT NULL
);
