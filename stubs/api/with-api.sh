#!/usr/bin/env bash
# Runs a command beside the API stand-in: starts stubs/api/ApiServer.java on this machine, waits
# for its port, runs the command, then stops the stand-in. Exits with the command's status.
cd "$(dirname "$0")/../.."
mkdir -p target
java stubs/api/ApiServer.java > target/api-server.log 2>&1 &
server=$!
trap 'kill $server' EXIT
for i in $(seq 1 120); do
    (echo > /dev/tcp/127.0.0.1/8089) 2>/dev/null && break
    sleep 0.5
done
"$@"
