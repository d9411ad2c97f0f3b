-- Run at every start once Hibernate has updated the tables (DatabaseScriptsConfiguration).
-- Tags are deleted while endpoints carry them (TagServiceImpl, e.g. the AWS tags a discovery source imports again at
-- each pass): the endpoints' links to a tag go with the tag.
DO $$
DECLARE
    key_name text;
BEGIN
    FOR key_name IN SELECT c.conname FROM pg_constraint c JOIN pg_class t ON t.oid = c.conrelid
                    JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = ANY (c.conkey)
                    WHERE t.relname = 'endpoint_server_tag' AND c.contype = 'f' AND a.attname = 'tag_id'
                      AND c.confdeltype <> 'c' LOOP
        EXECUTE 'ALTER TABLE endpoint_server_tag DROP CONSTRAINT ' || quote_ident(key_name);
        EXECUTE 'ALTER TABLE endpoint_server_tag ADD CONSTRAINT ' || quote_ident(key_name)
            || ' FOREIGN KEY (tag_id) REFERENCES tag (id) ON DELETE CASCADE';
    END LOOP;
END
$$
