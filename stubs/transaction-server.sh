#!/bin/bash
# Starts the transaction server stand-in (stubs/test/java/transactionserver) on 127.0.0.1, port $1 (default 8099),
# built in its own folder target-server: it issues a token, queues a transaction for it, prints both and writes
# target-server/capacitor.config.json, which points the app at it: START_CONFIG=target-server ./start.sh calls.jsonl
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile exec:java -Dbuild.dir="$PWD/target-server" -Dexec.classpathScope=test \
  -Dexec.mainClass=transactionserver.TransactionServer -Dtransactionserver.port="${1:-8099}" \
  -Dtransactionserver.config="$PWD/target-server"
