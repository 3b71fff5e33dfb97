#!/usr/bin/env bash
# Builds the whole project and runs every test. Installs the Debian packages the tests need
# (SoftHSM2 for the test token, Xvfb for the dialogs the card operations open) when they are
# missing.
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v softhsm2-util >/dev/null || need+=(softhsm2)
command -v mvn >/dev/null || need+=(maven)
command -v xvfb-run >/dev/null || need+=(xvfb xauth)
if [ ${#need[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}"
fi
xvfb-run -a -s '-screen 0 1280x800x24' mvn -B test
