#!/usr/bin/env bash
# Build step (pom.xml, process-sources): puts the AARs' classes where javac and the tests see them,
# compiles the resources with Debian's aapt into target/resources.ap_ (which Robolectric reads),
# compiles the libraries' R classes, and fails when aapt's ids differ from src/main/java's R.java.
set -euo pipefail
export LC_ALL=C
framework=$1
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-unpacked $t/generated-r $t/test-aar-classes
mkdir -p $t/aar-unpacked $t/generated-r $t/classes $t/test-aar-classes
res=(-S src/main/res) packages=()
for aar in $t/aars/*.aar; do
  d=$t/aar-unpacked/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
  done
  if [ -d "$d/res" ]; then
    # aapt 1 rejects <id name="x"/> in values files
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $t/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  d=$t/aar-unpacked/test-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/test-aar-classes
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$framework" \
  "${res[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-r -F $t/resources.ap_
# the app's R stays the hand-written one: check that aapt gave every resource it declares the same id
fields() {
  awk '/ class [a-z]+ /{c=$5} /static int [A-Za-z0-9_]+ *=/{f=$0; sub(/.*static int /,"",f); gsub(/[ ;]/,"",f); split(f,a,"=");
       v=a[2]; if (v !~ /^0x/) v=sprintf("0x%08x", v); print c "." a[1], v}' "$1" | sort
}
ours=src/main/java/com/dalrolor/xst/R.java
theirs=$t/generated-r/com/dalrolor/xst/R.java
drift=$(join <(fields $ours) <(fields $theirs) | awk '$2 != $3')
if [ -n "$drift" ]; then echo "resource ids differ from R.java (name, R.java, aapt):"; echo "$drift"; exit 1; fi
find $t/generated-r -name R.java ! -path "*/com/dalrolor/xst/*" > $t/generated-r/sources.txt
javac -encoding UTF-8 -nowarn -d $t/classes @$t/generated-r/sources.txt
