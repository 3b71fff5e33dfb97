#!/usr/bin/env bash
# Builds the whole project and runs every test. Installs the Debian packages the tests need
# (SoftHSM2 for the test token) when they are missing.
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v softhsm2-util >/dev/null || need+=(softhsm2)
command -v mvn >/dev/null || need+=(maven)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
mvn -B test
