-- Server setting the reports read: the base URL of the server's user interface.
CREATE TABLE IF NOT EXISTS EAM_CONFIG_PROPS (
  PROPKEY VARCHAR(80) NOT NULL,
  PROPVALUE VARCHAR(300)
);

INSERT INTO EAM_CONFIG_PROPS (PROPKEY, PROPVALUE) VALUES ('CAM_BASE_URL', 'http://localhost:7080/');
