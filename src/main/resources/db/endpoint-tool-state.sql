-- Run at every start once Hibernate has updated the tables (DatabaseScriptsConfiguration).
-- A server has one ENDPOINT_TOOL_STATE row per tool: the unique keys Hibernate adds to the table go.
DO $$
DECLARE
    key_name text;
BEGIN
    FOR key_name IN SELECT c.conname FROM pg_constraint c JOIN pg_class t ON t.oid = c.conrelid
                    WHERE t.relname = 'endpoint_tool_state' AND c.contype = 'u' LOOP
        EXECUTE 'ALTER TABLE endpoint_tool_state DROP CONSTRAINT ' || quote_ident(key_name);
    END LOOP;
END
$$
