#!/usr/bin/env bash
# Starts the updater (005_stisc, md.gov.stisc.Updater) against the update-server stand-in
# (stubs.pki.UpdateServer on 127.0.0.1:18605).
#   stubs/start-updater.sh [newer|older] [badhash]
# Data and logs: run/updater/ (served files, setup-ran marker, updater.log, server.log).
set -euo pipefail
cd "$(dirname "$0")/.."
mode=${1:-newer}
run=$PWD/run/updater
rm -rf "$run" && mkdir -p "$run/tmp"
mvn -q -B -pl 005_stisc,stubs/testpki -am package dependency:build-classpath -DskipTests \
    -Dmdep.outputFile=target/classpath.txt
cp="005_stisc/target/classes:stubs/testpki/target/classes:$(cat 005_stisc/target/classpath.txt):$(cat stubs/testpki/target/classpath.txt)"
java -cp "$cp" stubs.pki.UpdateServer "$run" "$mode" ${2:-} >"$run/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
sleep 1
echo "update server: $(cat "$run/server.log")"
echo "updater log: $run/updater.log; a setup that ran leaves $run/setup-ran"
java -Dmd.gov.stisc.updateBaseUrl=http://127.0.0.1:18605/SetupFiles/ -Dmd.gov.stisc.homeUrl=http://127.0.0.1:18605/ \
    -DMoldSign.TempDir="$run/tmp" \
    -cp "$cp" md.gov.stisc.Updater 2>&1 | tee "$run/updater.log"
