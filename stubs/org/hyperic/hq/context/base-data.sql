-- Base rows of the host stand-in: resource types, operations, the root resource and group, the
-- overlord and admin subjects, and the root role holding every operation with the admin in it.
INSERT INTO EAM_RESOURCE_TYPE (ID, NAME, FSYSTEM) VALUES
  (1, 'covalentAuthzSubject', true), (2, 'covalentAuthzRole', true),
  (3, 'covalentAuthzResourceGroup', true), (4, 'root', true),
  (5, 'groupPolicyResourceType', true), (6, 'EscalationScheme', true),
  (301, 'covalentEAMPlatform', false), (302, 'platformPrototype', false),
  (303, 'covalentEAMServer', false), (304, 'serverPrototype', false),
  (305, 'covalentEAMService', false), (306, 'servicePrototype', false),
  (308, 'covalentEAMApplication', false);

INSERT INTO EAM_OPERATION (ID, NAME, RESOURCE_TYPE_ID) VALUES
  (1, 'viewSubject', 1), (2, 'createSubject', 1), (3, 'modifySubject', 1), (4, 'removeSubject', 1),
  (5, 'viewRole', 2), (6, 'createRole', 2), (7, 'modifyRole', 2), (8, 'removeRole', 2),
  (9, 'viewResourceGroup', 3), (10, 'createResourceGroup', 3), (11, 'modifyResourceGroup', 3),
  (12, 'removeResourceGroup', 3), (13, 'addResources', 3), (14, 'removeResources', 3),
  (15, 'manageGroupAlerts', 3),
  (16, 'administerCAM', 4),
  (17, 'viewPolicy', 5), (18, 'createPolicy', 5), (19, 'modifyPolicy', 5), (20, 'removePolicy', 5),
  (21, 'viewEscalation', 6), (22, 'createEscalation', 6), (23, 'modifyEscalation', 6),
  (24, 'removeEscalation', 6),
  (25, 'viewPlatform', 301), (26, 'createPlatform', 301), (27, 'modifyPlatform', 301),
  (28, 'removePlatform', 301), (29, 'controlPlatform', 301), (30, 'managePlatformAlerts', 301),
  (31, 'addServer', 301),
  (32, 'viewServer', 303), (33, 'modifyServer', 303), (34, 'removeServer', 303),
  (35, 'controlServer', 303), (36, 'manageServerAlerts', 303), (37, 'addService', 303),
  (38, 'viewService', 305), (39, 'modifyService', 305), (40, 'removeService', 305),
  (41, 'controlService', 305), (42, 'manageServiceAlerts', 305),
  (43, 'viewApplication', 308), (44, 'createApplication', 308), (45, 'modifyApplication', 308),
  (46, 'removeApplication', 308), (47, 'controlApplication', 308);

INSERT INTO EAM_SUBJECT (ID, NAME, DSN, FIRST_NAME, LAST_NAME, FACTIVE, FSYSTEM) VALUES
  (1, 'admin', 'internal', 'System', 'User', true, true),
  (2, 'hqadmin', 'internal', 'Admin', 'User', true, false);

INSERT INTO EAM_RESOURCE (ID, RESOURCE_TYPE_ID, INSTANCE_ID, SUBJECT_ID, NAME, SORT_NAME, FSYSTEM) VALUES
  (0, 4, 0, 1, 'root', 'ROOT', true),
  (1, 3, 1, 1, 'ROOT_RESOURCE_GROUP', 'ROOT_RESOURCE_GROUP', true),
  (2, 2, 0, 1, 'Super User Role', 'SUPER USER ROLE', true),
  (3, 1, 1, 1, 'admin', 'ADMIN', true),
  (4, 1, 2, 1, 'hqadmin', 'HQADMIN', true);

UPDATE EAM_SUBJECT SET RESOURCE_ID = 3 WHERE ID = 1;
UPDATE EAM_SUBJECT SET RESOURCE_ID = 4 WHERE ID = 2;

INSERT INTO EAM_RESOURCE_GROUP (ID, DESCRIPTION, FSYSTEM, GROUPTYPE, CTIME, MTIME, RESOURCE_ID) VALUES
  (1, 'Root resource group', true, 11, 0, 0, 1);

INSERT INTO EAM_ROLE (ID, NAME, DESCRIPTION, FSYSTEM, RESOURCE_ID) VALUES
  (0, 'Super User Role', 'Holds every operation', true, 2);

INSERT INTO EAM_ROLE_OPERATION_MAP (ROLE_ID, OPERATION_ID) SELECT 0, ID FROM EAM_OPERATION;
INSERT INTO EAM_SUBJECT_ROLE_MAP (SUBJECT_ID, ROLE_ID) VALUES (2, 0);
INSERT INTO EAM_ROLE_RESOURCE_GROUP_MAP (ROLE_ID, RESOURCE_GROUP_ID) VALUES (0, 1);

SELECT setval(pg_get_serial_sequence('eam_resource', 'id'), 1000);
SELECT setval(pg_get_serial_sequence('eam_subject', 'id'), 1000);
SELECT setval(pg_get_serial_sequence('eam_role', 'id'), 1000);
SELECT setval(pg_get_serial_sequence('eam_resource_group', 'id'), 1000);
