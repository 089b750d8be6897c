#!/usr/bin/env bash
# Developers' check: links the resources and compiles the WHOLE tree (not only the compile set) into a private
# build dir, then prints the errors of the files whose path matches the given pattern (default: all).
# Usage: build/check.sh <name> [grep -E pattern on the source path]
set -uo pipefail
cd "$(dirname "$0")/.."
T=/tmp/check-${1:-all}
pattern=${2:-.}
mkdir -p "$T"
deps=$(sed -n '/<dependencies>/,/<\/dependencies>/p' pom.xml | md5sum)
if [ ! -f "$T/cp.txt" ] || [ "$deps" != "$(cat "$T/deps.md5" 2>/dev/null)" ]; then
  mvn -B -q -Dbuild.dir="$T" initialize dependency:build-classpath -Dmdep.outputFile="$T/cp.txt" >/dev/null || exit 1
  echo "$deps" > "$T/deps.md5"
fi
bash build/resources.sh "$T" || exit 1
{ find src/main/java stubs/java -name '*.java' 2>/dev/null; find "$T/generated-sources/r" -name '*.java'; } > "$T/files.txt"
rm -rf "$T/out" && mkdir -p "$T/out"
javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d "$T/out" -cp "$T/classes:$(cat "$T/cp.txt")" @"$T/files.txt" > "$T/javac.log" 2>&1
grep -E '^[^ ].*\.java:[0-9]+: error' "$T/javac.log" | grep -E "$pattern" > "$T/errors.txt"
echo "errors in all: $(grep -c ': error' "$T/javac.log"), matching '$pattern': $(wc -l < "$T/errors.txt") (full log: $T/javac.log)"
