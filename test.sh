#!/bin/sh
# Builds the plug-in and runs its tests (as root). The tests send UDP broadcasts, so they
# run in a network namespace of their own: loopback and the veth pair test0/test1 only.
set -e
cd "$(dirname "$0")"
if [ ! -x /sbin/ifconfig ]; then
	apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y net-tools
fi
mvn -B -q clean verify -DskipTests
unshare -n sh -ec 'ip link set lo up
ip link add test0 type veth peer name test1
ip addr add 10.77.0.1/24 brd + dev test0
ip link set test0 up; ip link set test1 up
mvn -o -B clean verify'
