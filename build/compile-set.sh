#!/usr/bin/env bash
# Developers' tool: after build/check.sh NAME, (usage: build/compile-set.sh NAME) finds the largest closed set of sources that compile on their own
# and writes it into pom.xml's <includes> (whole folders where every file of a folder compiles).
set -euo pipefail
cd "$(dirname "$0")/.."
T=/tmp/check-${1:-all}
{ find src/main/java -name '*.java'; if [ -d stubs/java ]; then find stubs/java -name '*.java'; fi; } | sort > $T/set.txt
grep -E '^[^ ].*\.java:[0-9]+: error' $T/javac.log | sed 's|:[0-9]*: error.*||' | sort -u > $T/bad.txt || true
comm -23 $T/set.txt $T/bad.txt > $T/set2.txt && mv $T/set2.txt $T/set.txt
while :; do
  n=$(wc -l < $T/set.txt)
  rm -rf $T/o2 && mkdir $T/o2
  javac -nowarn -encoding UTF-8 -Xmaxerrs 100000 -proc:none -d $T/o2 -cp "$T/classes:$(cat $T/cp.txt)" \
    @$T/set.txt $(find $T/generated-sources/r -name '*.java') > $T/o2.log 2>&1 || true
  grep -E '^[^ ].*\.java:[0-9]+: error' $T/o2.log | sed 's|:[0-9]*: error.*||' | sort -u > $T/bad.txt || true
  comm -23 $T/set.txt $T/bad.txt > $T/set2.txt && mv $T/set2.txt $T/set.txt
  [ "$n" = "$(wc -l < $T/set.txt)" ] && break
done
python3 - "$T/set.txt" <<'PY'
import os, re, sys
roots = ('src/main/java/', 'stubs/java/')
files = [l.strip() for l in open(sys.argv[1]) if l.strip()]
dirs = {}
for f in files:
    root = [r for r in roots if f.startswith(r)][0]
    dirs.setdefault((root, os.path.dirname(f[len(root):])), []).append(f[len(root):])
lines = []
for root, d in sorted(dirs, key=lambda k: (k[1], k[0])):
    alld = [x for x in os.listdir(root + d) if x.endswith('.java')]
    names = dirs[(root, d)]
    if any(r != root and os.path.isdir(r + d) for r in roots):
        lines += ['            <include>%s</include>' % f for f in sorted(names)]
        continue
    if len(alld) == len(names):
        lines.append('            <include>%s/*.java</include>' % d)
    else:
        lines += ['            <include>%s</include>' % f for f in sorted(names)]
pom = open('pom.xml').read()
pom = re.sub(r'(<!-- compile set: begin -->\n).*?(\s*<!-- compile set: end -->)', lambda m: m.group(1) + '\n'.join(lines) + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(len(files), 'files in the compile set')
PY
