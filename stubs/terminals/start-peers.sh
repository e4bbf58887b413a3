#!/bin/sh
# Stands in for a device's telnet and SSH servers: busybox telnetd (Debian busybox-static) with /bin/login, and
# OpenSSH sshd (Debian openssh-server) with the legacy algorithms trilead-ssh2 needs, both on one loopback address
# at the ports the Device Browser uses (telnet 23, ssh 22). Needs root (ports below 1024, login, user creation).
# Usage: stubs/terminals/start-peers.sh [ADDRESS]   (default 127.0.0.11); runs until Ctrl-C / SIGTERM.
# Login: user tester, password tester (created if missing; PEER_USER / PEER_PASSWORD override).
set -e
ADDR=${1:-127.0.0.11}
PEER_USER=${PEER_USER:-tester}
PEER_PASSWORD=${PEER_PASSWORD:-tester}
DIR=${PEER_DIR:-/tmp/hmi-terminal-peers}
mkdir -p "$DIR" /run/sshd
id "$PEER_USER" >/dev/null 2>&1 || useradd -m -s /bin/sh "$PEER_USER"
echo "$PEER_USER:$PEER_PASSWORD" | chpasswd
[ -f "$DIR/ssh_host_rsa_key" ] || ssh-keygen -q -t rsa -N '' -f "$DIR/ssh_host_rsa_key"
cat > "$DIR/sshd_config" <<END
ListenAddress $ADDR:22
HostKey $DIR/ssh_host_rsa_key
KexAlgorithms +diffie-hellman-group14-sha1,diffie-hellman-group-exchange-sha1
HostKeyAlgorithms +ssh-rsa
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM no
PidFile $DIR/sshd.pid
END
/usr/sbin/sshd -D -e -f "$DIR/sshd_config" &
SSHD=$!
busybox telnetd -F -b "$ADDR:23" -l /bin/login &
TELNETD=$!
trap 'kill $SSHD $TELNETD 2>/dev/null' EXIT INT TERM
echo "telnet $ADDR:23 and ssh $ADDR:22 running (user $PEER_USER)"
wait
