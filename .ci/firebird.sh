#!/usr/bin/env bash
# Sets up, here on Linux, the Firebird server that step 1 reads the terminals' addresses from:
# Debian's Firebird 3.0, started, SYSDBA/masterkey, and the alias officine for a database with the
# table terminal (ip). Runs as root; running it again changes nothing.
set -euo pipefail
DEBIAN_FRONTEND=noninteractive apt-get install -y -q firebird3.0-server firebird3.0-utils netcat-openbsd
service firebird3.0 start
conf=/etc/firebird/3.0
db=/var/lib/firebird/3.0/data/officine.fdb
grep -q '^officine =' $conf/databases.conf || echo "officine = $db" >>$conf/databases.conf
# The package puts the password it generated in SYSDBA.password, which is kept in step here.
. $conf/SYSDBA.password
[ -f $db ] ||
	echo "create database 'localhost:officine' user 'SYSDBA' password '$ISC_PASSWORD'; create table terminal (ip char(15));" | isql-fb -q
echo "alter user SYSDBA password 'masterkey';" | isql-fb -q -user SYSDBA -password "$ISC_PASSWORD" localhost:officine
sed -i 's/^ISC_PASSWORD=.*/ISC_PASSWORD="masterkey"/' $conf/SYSDBA.password
