#!/usr/bin/env bash
# Installs Debian's firebird3.0-server where it is missing, starts it, creates the database of
# konditionspflege.yml with its user and applies db/schema.sql. A second run changes nothing.
set -euo pipefail
cd "$(dirname "$0")"
DB=/var/lib/firebird/3.0/data/konditionspflege.fdb
DB_USER=KONDITIONSPFLEGE
DB_PASSWORD=kondpflege   # written ENC(...) in konditionspflege.yml

if ! command -v isql-fb >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y firebird3.0-server
fi

if ! (exec 3<>/dev/tcp/localhost/3050) 2>/dev/null; then
    mkdir -p /run/firebird3.0 && chown firebird:firebird /run/firebird3.0
    su firebird -s /bin/sh -c '/usr/sbin/fbguard -daemon -forever'
    for _ in $(seq 30); do (exec 3<>/dev/tcp/localhost/3050) 2>/dev/null && break; sleep 1; done
fi

. /etc/firebird/3.0/SYSDBA.password
export ISC_USER=SYSDBA ISC_PASSWORD

if [ ! -f "$DB" ]; then
    echo "CREATE DATABASE 'localhost:$DB' DEFAULT CHARACTER SET UTF8;" | isql-fb -q
    isql-fb -q -i schema.sql "localhost:$DB"
fi
isql-fb -q "localhost:$DB" <<SQL
CREATE OR ALTER USER $DB_USER PASSWORD '$DB_PASSWORD';
GRANT ALL ON ARTIKEL TO USER $DB_USER;
GRANT ALL ON PS_KOND_PREIS TO USER $DB_USER;
GRANT ALL ON PS_KOND_MATRIX TO USER $DB_USER;
GRANT ALL ON PS_KOND_EXEC_HISTORIE TO USER $DB_USER;
COMMIT;
SQL
echo "Firebird database localhost:$DB ready"
