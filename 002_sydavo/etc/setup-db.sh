#!/bin/sh
# Installs PostgreSQL from Debian if needed, starts it on 127.0.0.1:5432 and creates the
# database sydavo (user sydavo, password sydavo) with etc/schema.sql loaded. Run as root;
# safe to run again.
set -e
dir=$(cd "$(dirname "$0")" && pwd)

if ! command -v pg_ctlcluster >/dev/null || [ -z "$(ls /usr/lib/postgresql 2>/dev/null)" ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
ver=$(ls /usr/lib/postgresql | sort -n | tail -1)
[ -d /etc/postgresql/$ver/main ] || pg_createcluster $ver main
echo "listen_addresses = '127.0.0.1'" > /etc/postgresql/$ver/main/conf.d/sydavo.conf
pg_ctlcluster $ver main status >/dev/null 2>&1 || pg_ctlcluster $ver main start

cd /tmp
runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -c \
	"DO \$\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'sydavo') THEN CREATE ROLE sydavo LOGIN PASSWORD 'sydavo'; END IF; END \$\$;"
runuser -u postgres -- psql -tAc "SELECT 1 FROM pg_database WHERE datname = 'sydavo'" | grep -q 1 \
	|| runuser -u postgres -- createdb -O sydavo sydavo
PGPASSWORD=sydavo PGOPTIONS="-c client_min_messages=warning" psql -q -v ON_ERROR_STOP=1 -h 127.0.0.1 -U sydavo -d sydavo -f "$dir/schema.sql"
