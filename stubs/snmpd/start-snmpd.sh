#!/bin/sh
# Stand-in for the SNMP agent of a Hirschmann device: starts Debian's net-snmp snmpd (package snmpd) in the
# foreground with the private configuration snmpd.conf beside this script, listening on 127.0.0.FIRST ..
# 127.0.0.LAST, UDP port PORT only (never port 161 of a real interface).
# Usage: start-snmpd.sh [PORT [FIRST [LAST]]]   (defaults: 16161 1 10)
# Communities: public (read), private (read-write). v3 users: md5user/md5password (MD5, authNoPriv),
# shaaes/shapassword/aesprivpass (SHA+AES), md5des/md5password/desprivpass (MD5+DES).
PORT=${1:-16161}
FIRST=${2:-1}
LAST=${3:-10}
DIR=/tmp/hmi-snmpd-$PORT
HERE=$(cd "$(dirname "$0")" && pwd)
rm -rf "$DIR"
mkdir -p "$DIR/persist"
cp "$HERE/snmpd.conf" "$DIR/snmpd.conf"
ADDRS=""
i=$FIRST
while [ "$i" -le "$LAST" ]; do
  ADDRS="$ADDRS udp:127.0.0.$i:$PORT"
  i=$((i + 1))
done
SNMPD=$(command -v snmpd || echo /usr/sbin/snmpd)
export SNMP_PERSISTENT_DIR="$DIR/persist"
export MIBS=""
exec "$SNMPD" -f -Lo -C -c "$DIR/snmpd.conf" -p "$DIR/snmpd.pid" -M /dev/null $ADDRS
