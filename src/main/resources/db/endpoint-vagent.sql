-- Run at every start once Hibernate has updated the tables (DatabaseScriptsConfiguration).
-- A management service deleted by force leaves its installations without a package (package recovery
-- looks for it again): the installations' key to the package is set to null on delete.
DO $$
DECLARE
    key_name text;
BEGIN
    FOR key_name IN SELECT c.conname FROM pg_constraint c JOIN pg_class t ON t.oid = c.conrelid
                    JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = ANY (c.conkey)
                    WHERE t.relname = 'endpoint_vagent' AND c.contype = 'f' AND a.attname = 'agent_package_id'
                      AND c.confdeltype <> 'n' LOOP
        EXECUTE 'ALTER TABLE endpoint_vagent DROP CONSTRAINT ' || quote_ident(key_name);
        EXECUTE 'ALTER TABLE endpoint_vagent ADD CONSTRAINT ' || quote_ident(key_name)
            || ' FOREIGN KEY (agent_package_id) REFERENCES agent_package (id) ON DELETE SET NULL';
    END LOOP;
END
$$
