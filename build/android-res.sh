#!/bin/sh
# Turns the AARs that Maven copied into what a Gradle build would give: their classes beside the
# project's own, their resources linked with the project's by Debian's aapt into R classes and
# res.apk, and the test_config.properties through which Robolectric finds them.
# Usage: android-res.sh <project dir> <target dir> <R packages, colon-separated>
set -e
base=$1; target=$2; packages=$3
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for dir in "$target/aar" "$target/test-aar"; do
  for aar in "$dir"/*.aar; do
    out="${aar%.aar}"
    [ -d "$out" ] && continue
    mkdir -p "$out" && (cd "$out" && jar xf "$aar")
    # aapt 10 reads <item type="id"> only
    [ -f "$out/res/values/values.xml" ] && sed -i -E 's|<id name="([^"]+)" */>|<item type="id" name="\1"/>|g' "$out/res/values/values.xml"
    [ "$dir" = "$target/aar" ] && [ -f "$out/classes.jar" ] && (cd "$target/classes" && jar xf "$out/classes.jar")
  done
done
res=""
for r in "$target"/aar/*/res; do [ -d "$r" ] && res="$res -S $r"; done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" $res -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -F "$target/res.apk"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/res.apk
android_custom_package=com.sollario.reader_sdk
PROPS
