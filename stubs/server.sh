#!/usr/bin/env bash
# The Jabber server the tests talk to: Debian's prosody with stubs/prosody.cfg.lua, its data in a
# throwaway folder, on 127.0.0.1:5222. It installs prosody with apt-get where it is missing.
#   server.sh start | stop     starts it (and waits for the port) or stops it
#   server.sh run COMMAND...   starts it, runs the command, stops it, exits with the command's code
set -e
here=$(cd "$(dirname "$0")" && pwd)
export PROSODY_DATA=${PROSODY_DATA:-/tmp/umessenger-prosody} PROSODY_STUBS=$here
listening() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }
case "$1" in
start)
    if ! command -v prosody >/dev/null; then
        apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y prosody
    fi
    "$0" stop
    rm -rf "$PROSODY_DATA"; mkdir -p "$PROSODY_DATA"
    prosody -F --config "$here/prosody.cfg.lua" >"$PROSODY_DATA/stdout.log" 2>&1 &
    for i in $(seq 50); do listening && exit 0; sleep 0.2; done
    cat "$PROSODY_DATA"/*.log; exit 1 ;;
stop)
    [ -f "$PROSODY_DATA/prosody.pid" ] && kill "$(cat "$PROSODY_DATA/prosody.pid")" 2>/dev/null || true
    for i in $(seq 25); do listening || exit 0; sleep 0.2; done ;;
run)
    shift
    "$0" start
    set +e; "$@"; code=$?
    "$0" stop; exit $code ;;
*) echo "usage: $0 start|stop|run COMMAND..."; exit 2 ;;
esac
