#!/usr/bin/env bash
# Turns the AndroidX AARs that Maven copied into <build>/aar-files into what a plain JVM build can use:
# their classes in <build>/classes, R classes for the app and every library package, and the resource
# apk that Robolectric reads. Uses Debian's aapt with Debian's framework-res.apk.
set -euo pipefail
build=${1:-target}
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
case $build in /*) ;; *) build=$root/$build ;; esac
aar=$build/aar
stamp=$aar/.done
if [ ! -f "$stamp" ] || [ pom.xml -nt "$stamp" ]; then
  rm -rf "$aar"
  mkdir -p "$aar" "$build/classes"
  for f in "$build"/aar-files/*.aar; do
    n=$(basename "$f" .aar)
    unzip -qo "$f" -d "$aar/$n"
    for j in "$aar/$n/classes.jar" "$aar/$n"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$build/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA'
    done
    if [ -d "$aar/$n/res" ]; then
      # aapt 1 knows neither aapt2's <id name=".."/> nor android:lStar (API 31, newer than framework-res)
      find "$aar/$n/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
        -e 's#[[:space:]]android:lStar="[^"]*"##g'
      find "$aar/$n/res" -name '*.xml' -print0 | { xargs -0 -r grep -lZ 'name="android:lStar"' || true; } | xargs -0 -r sed -i -E '/name="android:lStar"/d'
    fi
  done
  touch "$stamp"
fi
mkdir -p "$build/generated-sources/r" "$build/robolectric" "$build/test-classes/com/android/tools"
args=()
packages=()
for d in "$aar"/*/; do
  if [ -d "$d/res" ]; then args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && packages+=("$p")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$build/generated-sources/r" -F "$build/robolectric/resources.apk" \
  -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra"
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$build/robolectric/resources.apk
android_custom_package=com.garnonex.baize
PROPS
