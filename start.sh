#!/usr/bin/env bash
# Starts the whole app here, as root: the PC stand-in in network namespace pc (10.77.0.2/24), the
# analytics stand-in and the app under Robolectric in namespace phone (10.77.0.1/24), joined by a
# veth pair. The namespaces are made when missing; all that the script starts is stopped at the end.
# Usage: ./start.sh [SECONDS [PC stand-in arguments]]   (5 s and the two JPEG files in stubs/frames)
set -euo pipefail
cd "$(dirname "$0")"
seconds=${1:-5}
[ $# -gt 0 ] && shift
if [ $# -eq 0 ]; then
    set -- name=StandInPC serverver=1.3.6 tracking=0 frame-formats=jpeg stubs/frames/blue.jpg stubs/frames/green.jpg
fi

mvn -B -q -DskipTests test-compile dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt

for ns in phone pc; do
    ip netns list | grep -qw "^$ns" || ip netns add "$ns"
    ip -n "$ns" link set lo up
done
if ! ip -n phone link show veth-phone > /dev/null 2>&1; then
    ip link add veth-phone netns phone type veth peer name veth-pc netns pc
    ip -n phone addr add 10.77.0.1/24 dev veth-phone
    ip -n pc addr add 10.77.0.2/24 dev veth-pc
    ip -n phone link set veth-phone up
    ip -n pc link set veth-pc up
    # The scanner's 255.255.255.255 query needs a route; it only leads to the pc namespace.
    ip -n phone route add default dev veth-phone
fi

pids=()
trap 'kill "${pids[@]}" 2> /dev/null || true; wait' EXIT
ip netns exec pc java stubs/pc/StandInPc.java "$@" &
pids+=($!)
ip netns exec phone java stubs/analytics/StandInAnalytics.java &
pids+=($!)
ip netns exec phone java \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt):target/monitor/classes.jar" \
    -Drobolectric.usePreinstrumentedJars=false -Djava.library.path="$PWD/target/native" \
    -Djdk.net.hosts.file="$PWD/stubs/hosts" -Dstart.seconds="$seconds" \
    org.junit.runner.JUnitCore com.obvatia.vr.Start
