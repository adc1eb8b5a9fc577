#!/usr/bin/env bash
# Starts the app: the auth server stand-in (if not running), then the launcher activity under
# Robolectric. Options: -Dserver=IP -Daccount=NAME -Dpassword=PW -Dlogout=true
set -euo pipefail
cd "$(dirname "$0")"
if ! (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; then
  nohup java stubs/server/AuthServer.java > target-server.log 2>&1 &
  for i in $(seq 1 60); do
    (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break
    sleep 1
  done
fi
mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false "$@" 2>&1 | grep -v '^\[Robolectric\]'
