#!/usr/bin/env bash
# Runs example/PosExample.java against the stand-ins: links a socat pty pair to the
# portName of the device's jpos.xml entry, starts stubs/PosDevice.java on the far end,
# runs the example under xvfb-run, then ends socat and PosDevice.
# usage: example/run.sh LineDisplay [text for row 1] [text for row 2]
#        example/run.sh CashDrawer
set -euo pipefail
cd "$(dirname "$0")/.."
name=${1:?usage: example/run.sh LineDisplay|CashDrawer [texts]}
port=/tmp/rallelia-$name

mvn_quiet() { local out; out=$(mvn -q -B "$@" 2>&1) || { echo "$out"; exit 1; }; }
ls target/rallelia-jpos-*.jar >/dev/null 2>&1 || mvn_quiet package -DskipTests
mvn_quiet dependency:build-classpath -Dmdep.outputFile=target/classpath.txt

socat pty,raw,echo=0,link="$port" pty,raw,echo=0,link="$port.device" &
socat_pid=$!
device_pid=
trap 'kill $device_pid $socat_pid 2>/dev/null || true' EXIT
for _ in $(seq 50); do [ -e "$port.device" ] && break; sleep 0.1; done

# an opened drawer closes after 3 s (or on Enter when PosDevice runs at a console)
java stubs/PosDevice.java "$port.device" 3000 &
device_pid=$!
sleep 2

xvfb-run -a java -Djava.library.path=target/native \
  -cp "target/classes:$(cat target/classpath.txt):example" example/PosExample.java "$@"
sleep 1
