#!/usr/bin/env bash
# Starts the desktop app (004_md, md.cts.moldsign.msccm.MoldSignClientCardManagement) against the
# running card agent (start it first with stubs/start-agent.sh), with the agent's data folder, so
# both share config/Locale.properties. The arguments are passed on, e.g.
#   stubs/start-desktop.sh -verify /path/file.xades   (or -sign, -encr_pass, -decr_pass,
#   -encr_cert, -decr_cert, -delete <file>)       (MVN_FLAGS="-o -Dbuild.dir=target-x" as for the agent)
# Without a DISPLAY it uses the agent's virtual screen (:96, or AGENT_DISPLAY).
# Run folder: run/desktop/ (desktop.log, tmp = temp files such as exported certificates).
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
run=$root/run/desktop
build=target
for f in ${MVN_FLAGS:-}; do
    case $f in -Dbuild.dir=*) build=${f#-Dbuild.dir=} ;; esac
done
mkdir -p "$run/tmp"

mvn -q -B ${MVN_FLAGS:-} -pl 004_md -am compile dependency:build-classpath -Dmdep.includeScope=runtime \
    -Dmdep.outputFile="$build/classpath.txt" >/dev/null
export DISPLAY=${DISPLAY:-:${AGENT_DISPLAY:-96}}

echo "agent data: $root/run/agent/home; desktop log: $run/desktop.log; DISPLAY=$DISPLAY"
java -Dmd.cts.moldsign.home_dir="$root/run/agent/home" -DMoldSign.TempDir="$run/tmp" \
    -Dmd.gov.stisc.localBaseUrl=http://127.0.0.1:18480 \
    -cp "004_md/$build/classes:$(cat 004_md/$build/classpath.txt)" \
    md.cts.moldsign.msccm.MoldSignClientCardManagement "$@" 2>&1 | tee "$run/desktop.log"
