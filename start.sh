#!/bin/bash
# Starts the app: MainActivity under Robolectric, playing the web layer. Plugin calls, one JSON object a line, come
# from the file named as $1, or from standard input; each reply the bridge sends back is printed. START_CONFIG names
# a folder whose capacitor.config.json replaces the app's (e.g. the transaction server stand-in's, see README).
set -euo pipefail
cd "$(dirname "$0")"
if [ $# -gt 0 ]; then input=$(realpath "$1"); else input=$(mktemp); cat > "$input"; fi
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.input="$input" \
  ${START_CONFIG:+-Dstart.config="$(realpath "$START_CONFIG")"} 2>&1 \
  | sed "s/\x1b\[[0-9;]*m//g" | grep -v -e "WARN: Android SDK .* requires Java" -e "^$" || true
