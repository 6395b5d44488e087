-- Schema for sydavo.DbUtils: file URLs stored under a numeric uid.
CREATE TABLE IF NOT EXISTS files (
	uid serial PRIMARY KEY,
	url text NOT NULL
);

-- Stores the url and returns its new uid.
CREATE OR REPLACE FUNCTION insert_file(text) RETURNS integer AS $$
	INSERT INTO files (url) VALUES ($1) RETURNING uid;
$$ LANGUAGE sql;

-- The url stored under the uid; no row for an unknown uid.
CREATE OR REPLACE FUNCTION get_fileurlfromuid(integer) RETURNS SETOF text AS $$
	SELECT url FROM files WHERE uid = $1;
$$ LANGUAGE sql;
