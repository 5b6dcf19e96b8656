#!/bin/bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after
# maven-dependency-plugin copied the AARs to target/aar/{main,all}.
#  1. installs Debian's aapt + android-framework-res if missing
#  2. unpacks each AAR: classes.jar (+ libs/*.jar) into target/classes
#     (test-only AARs such as androidx.test:monitor into target/test-classes),
#     res/ and assets/ into target/aar-x/<name>/
#  3. rewrites aapt2-only resource syntax (tools/ResPrep.java sanitize) and
#     merges the library manifests into the app's (tools/ResPrep.java manifest)
#  4. builds fwext.apk: the public framework resources of the API-35 SDK jar that
#     Debian's API-29 framework-res.apk lacks (e.g. android:lStar), with their real IDs
#  5. aapt: R.java for the app and every library package + the resource APK
#  6. writes com/android/tools/test_config.properties for Robolectric
set -euo pipefail
BASEDIR=$(cd "$1" && pwd)
ANDROID_ALL_JAR=$2            # org.robolectric:android-all (provided dependency)
APP_PACKAGE=$3
T=$BASEDIR/target
FW=/usr/share/android-framework-res/framework-res.apk
OUT=$T/android
GEN=$T/generated-sources/aapt
X=$T/aar-x

# ---- 1. tools (Debian packages aapt 1:10.0.0+r36-10, android-framework-res, unzip)
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FW" ] || ! command -v unzip >/dev/null 2>&1; then
  echo "android-prep: apt-get install aapt android-framework-res unzip"
  SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
  export DEBIAN_FRONTEND=noninteractive
  $SUDO apt-get install -y -q aapt android-framework-res unzip >/dev/null 2>&1 ||
    { $SUDO apt-get update -q >/dev/null && $SUDO apt-get install -y -q aapt android-framework-res unzip >/dev/null; }
fi

# ---- up to date?
STAMP=$OUT/.stamp
if [ -f "$STAMP" ] && [ -z "$(find "$T/aar" "$BASEDIR/src/main/res" "$BASEDIR/src/main/AndroidManifest.xml" \
      "$BASEDIR/tools" -newer "$STAMP" -print -quit)" ]; then
  echo "android-prep: up to date"; exit 0
fi
rm -rf "$OUT" "$GEN" "$X"
mkdir -p "$OUT" "$GEN" "$X" "$T/classes" "$T/test-classes/com/android/tools" "$OUT/assets"

# ---- 2. unpack AARs (-S order = file name order, groupId.artifactId; first -S wins on conflicts)
RES_ARGS=() PACKAGES=() LIB_MANIFESTS=()
unpack() { # aar  classes-dir
  local aar=$1 dest=$2 name; name=$(basename "$aar" .aar)
  local d=$X/$name; mkdir -p "$d"
  unzip -q -o "$aar" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'assets/*' AndroidManifest.xml 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'module-info.class' 2>/dev/null
  done
  [ "$dest" = "$T/classes" ] && [ -f "$d/AndroidManifest.xml" ] && LIB_MANIFESTS+=("$d/AndroidManifest.xml")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS+=(-S "$d/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$OUT/assets/"
  return 0
}
declare -A MAIN=()
for aar in "$T"/aar/main/*.aar; do [ -e "$aar" ] || continue; MAIN[$(basename "$aar")]=1; unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/all/*.aar; do
  [ -e "$aar" ] || continue
  [ -n "${MAIN[$(basename "$aar")]:-}" ] || unpack "$aar" "$T/test-classes"   # e.g. androidx.test:monitor
done
[ -d "$BASEDIR/src/main/assets" ] && cp -r "$BASEDIR/src/main/assets/." "$OUT/assets/"

# ---- 3. aapt2 -> aapt v1 syntax
if [ ${#RES_ARGS[@]} -gt 0 ]; then
  java "$BASEDIR/tools/ResPrep.java" sanitize "$X"/*/res
fi

# ---- 3b. merged manifest (library components, permissions, meta-data; ${applicationId})
java "$BASEDIR/tools/ResPrep.java" manifest "$BASEDIR/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml" "${LIB_MANIFESTS[@]}"

# ---- 4. framework extension package (API 30..35 public resources)
aapt dump resources "$FW" > "$OUT/framework-res.dump" 2>/dev/null
java "$BASEDIR/tools/ResPrep.java" fwext "$ANDROID_ALL_JAR" "$OUT/framework-res.dump" "$OUT/fwext"
aapt package -f -x -M "$OUT/fwext/AndroidManifest.xml" -S "$OUT/fwext/res" -F "$OUT/fwext.apk"

# ---- 5. resources: R.java (app + libraries) and the resource APK
EXTRA=$(printf '%s\n' "${PACKAGES[@]}" | { grep -vx "$APP_PACKAGE" || true; } | sort -u | paste -sd: -)
EXTRA_ARGS=(); [ -z "$EXTRA" ] || EXTRA_ARGS=(--extra-packages "$EXTRA")
# Debian's API-29 framework-res lacks the API-34 flag foregroundServiceType="specialUse": aapt gets
# the manifest without it; Robolectric reads the full text manifest (step 6).
mkdir -p "$OUT/aapt-manifest"; sed 's/ android:foregroundServiceType="specialUse"//' "$OUT/AndroidManifest.xml" > "$OUT/aapt-manifest/AndroidManifest.xml"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$OUT/aapt-manifest/AndroidManifest.xml" \
  -S "$BASEDIR/src/main/res" "${RES_ARGS[@]}" \
  -A "$OUT/assets" \
  -I "$FW" -I "$OUT/fwext.apk" \
  "${EXTRA_ARGS[@]}" \
  -J "$GEN" -F "$OUT/resources.ap_" > "$OUT/aapt.log" 2>&1 || { set +x; grep -v '^ResourceType W' "$OUT/aapt.log" >&2; exit 1; }
{ set +x; } 2>/dev/null

# ---- 6. Robolectric binary-resources config. Robolectric 4.18.1 (DefaultManifestFactory) reads
# android_merged_manifest, android_resource_apk, android_custom_package; assets come from the APK (-A).
# android_merged_assets is written only for parity with AGP.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
touch "$STAMP"
echo "android-prep: $(ls "$T"/aar/all/*.aar 2>/dev/null | wc -l) AARs, ${#PACKAGES[@]} resource packages -> $OUT/resources.ap_"
