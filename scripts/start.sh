#!/usr/bin/env bash
# Starts the app with Robolectric as the Android host, against the local server on the given port
# (default 8765): prints the first screen's texts and writes target/start-screen.png.
set -eu
cd "$(dirname "$0")/.."
port=${1:-8765}
java stubs/server/LocalServer.java "$port" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null; do sleep 0.5; done
mvn -q test -Dtest=AppStart -Dserver.port="$port" -Dsurefire.failIfNoSpecifiedTests=false
