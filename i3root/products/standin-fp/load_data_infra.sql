-- The collector installation 2 of instance 1 in the infra focal point's database (pool hsql), where the load reads its
-- type (an agent of one process for all its instances). Run once from the i3root after in_schema.sql:
-- SQLScriptHandler hsql products/standin-fp/load_data_infra.sql IN
INSERT INTO PS_INIT_INSTALLATION_TYPE (INIT_CODE, INIT_PPI_IND, INIT_HAS_PROCESS, INIT_DELETED) VALUES ('ORCL', 'F', 'T', 'F');
INSERT INTO PS_INLL_INSTALLATION (INLL_ID, INLL_INPR_CODE, INLL_INIT_CODE, INLL_DELETED) VALUES (2, 'OR', 'ORCL', 'F');
COMMIT;
