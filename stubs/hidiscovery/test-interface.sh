#!/bin/sh
# Creates (up) or deletes (down) the veth pair hd0/hd1 that HiDiscovery scans and the device stand-in use,
# so that no datagram leaves this machine. Needs root.
set -e
case "$1" in
  up)
    ip link add hd0 type veth peer name hd1
    ip addr add 198.18.0.1/24 brd + dev hd0
    ip link set hd0 multicast on
    ip link set hd0 up
    ip link set hd1 up
    ;;
  down)
    ip link del hd0
    ;;
  *)
    echo "usage: $0 up|down" >&2
    exit 1
    ;;
esac
