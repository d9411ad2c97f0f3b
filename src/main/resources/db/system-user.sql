-- Run at every start once Hibernate has made the tables (DatabaseScriptsConfiguration).
-- The system user that start-up and scheduled work runs as (SystemUserService reads it by this name;
-- the user list of UserController leaves out its id, 3). It has no password, so nobody logs in as it.
INSERT INTO appuser (id, username, firstname, lastname, ldap_auth, type, status, enabled, is_admin, terms_accepted, tools_names, api_access_allowed)
SELECT 3, 'Policy Manager', 'Policy', 'Manager', false, 'LOCAL_USER', 'NON_DELETABLE', true, true, true, '', false
WHERE NOT EXISTS (SELECT 1 FROM appuser WHERE username = 'Policy Manager' OR id = 3);
-- On a new database Hibernate's first block of user ids (1 to 500) would hold id 3: it starts at the next block.
SELECT setval('appuser_seq', 501) WHERE NOT (SELECT is_called FROM appuser_seq);
