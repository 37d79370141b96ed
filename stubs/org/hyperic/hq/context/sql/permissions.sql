-- Resource relations of the permissions stand-in: the kinds an EAM_RESOURCE_EDGE row can have.
INSERT INTO EAM_RESOURCE_RELATION (ID, NAME, IS_HIER) VALUES
  (1, 'containment', true), (2, 'network', false), (3, 'virtual', true);
