#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin has
# copied the AARs to $T/aar/main (compile scope) and $T/aar/test (test-only scope).
#  1. unzips every AAR; its classes.jar (+ libs/*.jar) goes into target/classes
#     (test-only AARs: target/test-classes), i.e. onto the compile and test class paths;
#  2. runs AAPT1 over src/main/res + every AAR's res/ -> R.java for the app and for every
#     library package (generated-sources/aapt), and the binary resources apk resources.ap_;
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources mode).
set -euo pipefail
B=$(cd "${1:-.}" && pwd); T=${2:-$B/target}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] \
  || "$B/scripts/install-android-tools.sh"

X=$T/aar-unpacked GEN=$T/generated-sources/aapt APK=$T/resources.ap_
rm -rf "$X" "$GEN"; mkdir -p "$X/assets" "$GEN" "$T/classes" "$T/test-classes"
[ -d "$B/src/main/assets" ] && cp -r "$B/src/main/assets/." "$X/assets/"

res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$X/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    [ $scope = main ] || continue
    [ -d "$d/assets" ] && cp -rn "$d/assets/." "$X/assets/"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    # a library whose R.txt is non-empty needs its own R class (its classes.jar refers to it)
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -I $FW \
  -S "$B/src/main/res" "${res[@]}" -A "$X/assets" \
  --extra-packages "$extra" -J "$GEN" -F "$APK"

app=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$B/src/main/AndroidManifest.xml" | head -1)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$APK
android_custom_package=$app
PROPS
