#!/usr/bin/env bash
# Developers' tool: after build/check.sh all, finds the largest closed set of sources that compile on their own
# and writes it into pom.xml's <includes> (whole folders where every file of a folder compiles).
set -euo pipefail
cd "$(dirname "$0")/.."
T=/tmp/check-all
find src/main/java -name '*.java' | sort > $T/set.txt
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
files = [l.strip()[len('src/main/java/'):] for l in open(sys.argv[1]) if l.strip()]
have = set(files)
dirs = {}
for f in files:
    dirs.setdefault(os.path.dirname(f), []).append(f)
lines = []
for d in sorted(dirs):
    alld = [x for x in os.listdir('src/main/java/' + d) if x.endswith('.java')]
    if len(alld) == len(dirs[d]):
        lines.append('            <include>%s/*.java</include>' % d)
    else:
        lines += ['            <include>%s</include>' % f for f in sorted(dirs[d])]
pom = open('pom.xml').read()
pom = re.sub(r'(<!-- compile set: begin -->\n).*?(\s*<!-- compile set: end -->)', lambda m: m.group(1) + '\n'.join(lines) + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
print(len(files), 'files in the compile set')
PY
