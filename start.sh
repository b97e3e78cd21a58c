#!/bin/bash
# Starts the app: MainActivity under Robolectric, playing the web layer. Plugin calls, one JSON object a line, come
# from the file named as $1, or from standard input; each reply the bridge sends back is printed.
set -euo pipefail
cd "$(dirname "$0")"
if [ $# -gt 0 ]; then input=$(realpath "$1"); else input=$(mktemp); cat > "$input"; fi
mvn -B -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.input="$input" 2>&1 \
  | grep -v "WARN: Android SDK .* requires Java" || true
