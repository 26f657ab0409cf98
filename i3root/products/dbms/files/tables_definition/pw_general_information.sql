-- The one row of PW_PWGI_GENERAL_INFORMATION (the install class empties the table first).
INSERT INTO PW_PWGI_GENERAL_INFORMATION (PWGI_VERSION) VALUES ('9.0');
