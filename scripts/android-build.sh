#!/usr/bin/env bash
# Android build steps Maven lacks: unpack the AARs that maven-dependency-plugin copied into
# target/aar (their classes onto the class path), then pack the app's manifest, res and assets
# with every library's res into one resource apk with Debian's aapt, and tell Robolectric where
# it lies. Run by exec-maven-plugin in generate-sources; $1 is Capacitor's src/main.
set -euo pipefail
cap="$1"
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/assets"

unpack() { # $1 aar, $2 class output folder
  local d="$t/aar/x/$(basename "$1" .aar)"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2" 2> >(grep -v '^caution' >&2)
  done
  # aapt v1 takes no <id> tag in values; the same entry as an item it does.
  [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  return 0
}
res=() pkgs=()
for aar in "$t"/aar/main/*.aar; do
  unpack "$aar" "$t/classes"
  d="$t/aar/x/$(basename "$aar" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for aar in "$t"/aar/test/*.aar; do
  [ -f "$t/aar/main/$(basename "$aar")" ] || unpack "$aar" "$t/test-classes"
done

# API 29's framework lacks android:lStar, which androidx.core uses: a tiny package gives it its
# real id, so aapt can link against it too.
l="$t/lstar"
mkdir -p "$l/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' >"$l/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' >"$l/res/values/lstar.xml"
aapt package -f -x -M "$l/AndroidManifest.xml" -S "$l/res" -I "$fw" -F "$l/lstar.apk" 2> >(grep -v "ResourceType W" >&2)

cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
extra=$(printf '%s\n' com.getcapacitor.android "${pkgs[@]}" | grep . | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$cap/res" "${res[@]}" -A "$t/assets" \
  -I "$fw" -I "$l/lstar.apk" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" 2> >(grep -v "ResourceType W" >&2)
# The app's own R.java is the first commit's; public.xml keeps aapt's ids equal to it.
rm -f "$t/generated-sources/r/com/obvino/mobile/R.java"

cat >"$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.obvino.mobile
PROPS
