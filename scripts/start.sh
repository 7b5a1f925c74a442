#!/usr/bin/env bash
# Starts the app under Robolectric, its host here: the config-server stand-in on port 8765, then the
# start class (launcher intent → 同意 → LauncherActivity → MainActivity), then stops the server.
# The three tabs are saved as target/start/tab0.png (首页), tab1.png (工具) and tab2.png (我的).
set -euo pipefail
cd "$(dirname "$0")/.."
java stubs/server/ConfigServer.java 8765 & server=$!
trap 'kill $server' EXIT
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
