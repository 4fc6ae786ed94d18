#!/bin/bash
# Run by exec-maven-plugin (generate-sources) from the project dir: bash aapt.sh <project.build.directory>
# Needs: apt-get install aapt android-framework-res unzip
# 1. explodes target/aar/<scope>/*.aar (copied there by maven-dependency-plugin),
# 2. puts each AAR's classes.jar (+ libs/*.jar) on the class path by unzipping into target/classes
#    (target/test-classes for test-scope AARs),
# 3. aapt: src/main/res + every AAR's res -> target/resources.ap_ (loaded by Robolectric, see
#    test_config.properties) and R.java for our package and every AAR package that has resources.
set -euo pipefail
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] \
  || { echo "aapt.sh: run: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
# framework-res.apk is API 29: drop AAR references to newer android: attrs (android:lStar, ...) from values
aapt dump resources $FW | sed -n 's|.* android:attr/\([A-Za-z0-9_]*\):.*|\1|p' | sort -u > "$T/fw-attrs.txt"
res=() pkgs=()
[ -d src/main/res ] && res+=(-S src/main/res)
for aar in "$T"/aar/*/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  out=$T/classes; [[ ${aar%/*} == */aar/test ]] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then  # aapt2-only <id name=".."/> -> <item type="id" ..>; drop unknown android: attrs
    FWA=$T/fw-attrs.txt find "$d/res" -path '*/values*/*.xml' -exec perl -i -ne 'BEGIN { open F, "<", $ENV{FWA}; chomp(my @a = <F>); %k = map { $_ => 1 } @a }
      s/<id name=/<item type="id" name=/; if (/<(?:attr|item) name="android:(\w+)"/ && !$k{$1}) { print STDERR "aapt.sh: dropped $ARGV: $_"; next } print' {} +
    res+=(-S "$d/res"); fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
gen=$T/generated-sources/r; rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I $FW -J "$gen" -F "$T/resources.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cp src/main/AndroidManifest.xml "$T/AndroidManifest.xml"
