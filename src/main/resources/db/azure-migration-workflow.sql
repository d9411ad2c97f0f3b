-- Run at every start once Hibernate has made the tables (DatabaseScriptsConfiguration): the one Azure migration
-- workflow the wizard (/experimental/amp/workflows) works on, made when there is none yet.
INSERT INTO azure_migration_workflow (id, project_load_running, project_load_status, arm_user_network_test_running,
                                      arm_auth_code_process_status)
SELECT nextval('azure_migration_wf_seq'), false, 'NOT_LOADED', false, 'NO_PROCESS'
WHERE NOT EXISTS (SELECT 1 FROM azure_migration_workflow);
