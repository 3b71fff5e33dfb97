#!/usr/bin/env bash
# Starts the card agent (002_md, md.cts.moldsign.clientcardmanager.start.ClientCardManager) with
# what it needs on this machine: the test PKI and a SoftHSM2 token made from it (stubs.pki), Xvfb
# with openbox and trayer when there is no DISPLAY, the CRL/OCSP, time-stamp and allowed-sites stand-ins on
# 127.0.0.1, and a data folder with the default config.
#   stubs/start-agent.sh [java options]   (MVN_FLAGS="-o -Dbuild.dir=target-x" to change the build)
# Run folder: run/agent/ (home = agent data and config, pki = PKI and token, trust = /trusted.jks,
# logs = agent.log and the stand-ins' logs). Delete it to start from a new PKI, token and config.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
run=$root/run/agent
build=target
for f in ${MVN_FLAGS:-}; do
    case $f in -Dbuild.dir=*) build=${f#-Dbuild.dir=} ;; esac
done
mkdir -p "$run/home/config" "$run/home/cache" "$run/logs" "$run/tmp" "$run/trust"

need=""
for p in softhsm2 xvfb openbox trayer; do
    dpkg -s $p >/dev/null 2>&1 || need="$need $p"
done
if [ -n "$need" ]; then
    apt-get install -y $need >/dev/null
fi

mvn -q -B ${MVN_FLAGS:-} -pl 002_md,stubs/testpki -am package dependency:build-classpath -DskipTests \
    -Dmdep.outputFile="$build/classpath.txt" >/dev/null
stubcp="stubs/testpki/$build/classes:$(cat stubs/testpki/$build/classpath.txt)"
jvm="--add-exports jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED"
agentcp="$run/trust:002_md/$build/classes:$(cat 002_md/$build/classpath.txt)"

# test PKI and token (PIN 1111, PUK 12345678); the PKI's root and CA reach /trusted.jks through
# the folder put first on the agent's classpath
export SOFTHSM2_CONF=$run/pki/softhsm2.conf
if [ ! -d "$run/pki/tokens" ]; then
    java $jvm -cp "$stubcp" stubs.pki.TokenWriter "$run/pki" >"$run/logs/token.log" 2>&1
fi
if [ ! -f "$run/trust/trusted.jks" ]; then
    for a in root ca; do
        keytool -importcert -noprompt -storetype JKS -keystore "$run/trust/trusted.jks" \
            -storepass KEYSTORE_PASSWORD -alias $a -file "$run/pki/$a.crt" >/dev/null 2>&1
    done
fi

pids=()
trap 'for p in "${pids[@]}"; do kill $p 2>/dev/null || true; done' EXIT

# a tray host on a virtual screen when there is none
if [ -z "${DISPLAY:-}" ]; then
    export DISPLAY=:${AGENT_DISPLAY:-96}
    if [ ! -e /tmp/.X11-unix/X${DISPLAY#:} ]; then
        Xvfb $DISPLAY -screen 0 1280x800x24 >"$run/logs/xvfb.log" 2>&1 &
        pids+=($!)
        sleep 1
        # a window manager: without one, closing a dialog ends the agent (an X error that the GTK
        # loaded by the tray library treats as fatal)
        openbox >"$run/logs/openbox.log" 2>&1 &
        pids+=($!)
        trayer --edge top --align right --widthtype request --height 32 --transparent false \
            >"$run/logs/trayer.log" 2>&1 &
        pids+=($!)
    fi
fi

# stand-ins, each unless its port already answers
port_free() { ! (exec 3<>/dev/tcp/127.0.0.1/$1) 2>/dev/null; }
for s in PkiServer:18601 TsaServer:18602 RenewalServer:18603 AllowedSitesServer:18604; do
    if port_free ${s#*:}; then
        java $jvm -cp "$stubcp" stubs.pki.${s%:*} "$run/pki" >"$run/logs/${s%:*}.log" 2>&1 &
        pids+=($!)
    fi
done
# the agent fetches the allowed-sites list at its start
for s in 18601 18602 18603 18604; do
    for i in $(seq 50); do port_free $s || break; sleep 0.2; done
done

# default config when absent, with the SoftHSM library as the card driver
for f in PKCS11 Locale; do
    if [ ! -f "$run/home/config/$f.properties" ]; then
        cp "002_md/src/main/resources/config/$f.properties" "$run/home/config/"
        if [ $f = PKCS11 ]; then
            sed -i 's|^driver_lib=.*|driver_lib=/usr/lib/softhsm/libsofthsm2.so|' "$run/home/config/$f.properties"
        fi
    fi
done

echo "agent data: $run/home (config in $run/home/config)"
echo "agent log: $run/logs/agent.log; stand-ins' logs: $run/logs/"
echo "token: SOFTHSM2_CONF=$SOFTHSM2_CONF (PIN 1111, PUK 12345678); DISPLAY=$DISPLAY"
java $jvm \
    -Dmd.cts.moldsign.home_dir="$run/home" -DMoldSign.TempDir="$run/tmp" \
    -Dmd.gov.stisc.localHostServer=127.0.0.1 \
    -Dmd.gov.stisc.localBaseUrl=http://127.0.0.1:18480 \
    -Dmd.gov.stisc.allowedSitesUrl=http://127.0.0.1:18604/accessList.jar \
    -Dmd.gov.stisc.timeStampUrl=http://127.0.0.1:18602/timestamp/ \
    -Dmd.gov.stisc.renewalUrl=http://127.0.0.1:18603/renewal/ \
    -Dmd.gov.stisc.updateBaseUrl=http://127.0.0.1:18605/SetupFiles/ \
    -Dmd.gov.stisc.homeUrl=http://127.0.0.1:18605/ \
    -Dmd.gov.stisc.proxySelectorUrl=http://127.0.0.1:18605/ "$@" \
    -cp "$agentcp" md.cts.moldsign.clientcardmanager.start.ClientCardManager 2>&1 | tee -a "$run/logs/agent.log"
