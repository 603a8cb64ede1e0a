#!/usr/bin/env bash
# The start: runs the backend/notification stand-in (stubs/BackendStandIn.java) on a free
# 127.0.0.1 port and launches MainActivity under Robolectric against it, with the launcher
# intent or the deep link given (src/test/java/com/prileria/app/start/AppStart.java).
# Usage: scripts/start.sh [deep-link]
set -euo pipefail
cd "$(dirname "$0")/.."

port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
log=$(mktemp)
java stubs/BackendStandIn.java "$port" >"$log" 2>&1 &
standin=$!
trap 'kill "$standin" 2>/dev/null; rm -f "$log"' EXIT
for _ in $(seq 1 100); do
    grep -q listening "$log" && break
    kill -0 "$standin" 2>/dev/null || { cat "$log"; exit 1; }
    sleep 0.2
done
grep -q listening "$log" || { echo "stand-in did not start"; exit 1; }
echo "Stand-in: http://127.0.0.1:$port"

mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dstart.standin="http://127.0.0.1:$port" -Dstart.link="${1:-}"
