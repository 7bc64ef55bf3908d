#!/bin/sh
# Makes the network namespace "simplechat" (as root) that peers run in, so nothing they send
# leaves this machine: both ends of a veth pair, each with an address of a private /24,
# multicast on, and multicast routed to one end. Does nothing when it is there already.
set -e
ip netns list | grep -qw simplechat && exit 0
ip netns add simplechat
ip -n simplechat link add chat0 type veth peer name chat1
ip -n simplechat addr add 10.77.0.1/24 dev chat0
ip -n simplechat addr add 10.77.0.2/24 dev chat1
for dev in lo chat0 chat1; do ip -n simplechat link set $dev multicast on up; done
ip -n simplechat route add 224.0.0.0/4 dev chat0
