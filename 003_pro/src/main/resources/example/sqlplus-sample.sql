-- A SQL*Plus script for SQLPlusExample: SQL*Plus commands and SQL with &-substitution.
PROMPT Creating the demo table
SET LINESIZE 120
SET FEEDBACK 5
SET HEADING OFF
SET NULL (none)
DEFINE owner = 'demo'
DEFINE
CREATE TABLE demo_item (id INT PRIMARY KEY, owner VARCHAR(32), created VARCHAR(16));
INSERT INTO demo_item VALUES (1, '&owner', '&_DATE');
INSERT INTO demo_item
    VALUES (2, 'R\&D', '&_USER');
PROMPT H2 stands in for Oracle and refuses the PL/SQL blocks that follow
SET SERVEROUTPUT ON SIZE 20000 FORMAT WRAPPED
SET FLAGGER OFF
SET SERVEROUTPUT OFF
