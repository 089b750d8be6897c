#!/usr/bin/env bash
# Starts the app under Robolectric: the Application from the manifest, the LAUNCHER activity, through to home;
# prints each screen's visible texts and saves its PNG under target/screens/ (src/start/java/.../AppStart.java).
set -euo pipefail
cd "$(dirname "$0")/.."
for c in com/iqiyi/amoeba/AmoebaApplication com/iqiyi/amoeba/ui/WelcomeActivity com/iqiyi/amoeba/ui/home/HomeActivity; do
  if ! grep -q "<include>${c%/*}/\*.java</include>\|<include>$c.java</include>" pom.xml; then
    echo "start: ${c//\//.} is not in the build yet (see the README's compile set); the app can't start" >&2
    exit 1
  fi
done
mvn -B -q -Pstart test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
out=target/surefire-reports/com.iqiyi.amoeba.AppStart-output.txt
grep -A1000 '^== screen' "$out" | grep -v '^\s*at \|^Invalid ID\|Exception\|^--$' || true
ls target/screens
