#!/bin/bash
# Recomputes the flat Android dependency list (Gradle semantics: highest requested version wins)
# and rewrites the block between the BEGIN/END android-closure markers in pom.xml.
# Dev tool only (not run by the build); fetches missing POMs with `mvn dependency:get`.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOTS=(
  androidx.appcompat:appcompat:1.8.0
  com.google.android.material:material:1.14.0
  androidx.fragment:fragment:1.5.4
  androidx.core:core:1.16.0
  com.google.android.gms:play-services-base:18.5.0
  com.android.billingclient:billing:9.1.0
  com.google.android.play:age-signals:0.0.6
  com.applovin:applovin-sdk:13.1.0
  org.jetbrains.kotlin:kotlin-stdlib:1.8.22
)
# forced versions (=g:a:v): applovin-sdk 13.1.0 asks for versions that are only on Google's Maven;
# kotlin-stdlib-jdk7/jdk8 must follow kotlin-stdlib (they are empty since 1.8).
OVERRIDES=(
  =androidx.browser:browser:1.6.0
  =com.google.android.gms:play-services-ads-identifier:18.0.0
  =com.google.android.gms:play-services-appset:16.0.2
  =org.jetbrains.kotlin:kotlin-stdlib-jdk7:2.1.20
  =org.jetbrains.kotlin:kotlin-stdlib-jdk8:2.1.20
)
python3 tools/resolve.py "${ROOTS[@]}" "${OVERRIDES[@]}" > target-closure.tsv
python3 - <<'PY'
import subprocess, re
deps = subprocess.run(['python3', 'tools/gendeps.py', 'target-closure.tsv'], capture_output=True, text=True, check=True).stdout
s = open('pom.xml').read()
s = re.sub(r'(<!-- BEGIN android-closure[^>]*-->\n).*?(\s*<!-- END android-closure -->)',
           lambda m: m.group(1) + deps.rstrip('\n') + m.group(2), s, flags=re.S)
open('pom.xml', 'w').write(s)
PY
rm target-closure.tsv
echo "pom.xml android-closure updated"
