#!/usr/bin/env bash
# Does for this Maven build what Android's own build would: takes @capacitor/android from npm,
# unpacks the AARs that Maven copied to target/aar (classes into target/classes), and links the
# app's, Capacitor's and the AARs' resources with Debian's aapt into R classes and a resource APK,
# which Robolectric finds through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
cap=$t/npm/package/capacitor
if [ ! -d "$cap" ]; then
  mkdir -p "$t/npm"
  (cd "$t/npm" && npm pack --silent @capacitor/android@6.2.1 >/dev/null && tar xzf capacitor-android-6.2.1.tgz)
fi
res=(-S src/main/res -S "$cap/src/main/res")
pkgs=online.telletia.planner.alarms:com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    # This aapt knows ids in values only in the long form.
    [ ! -d "$d/res" ] || find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  fi
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*' 2>/dev/null
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
mkdir -p "$t/generated-sources/r" "$t/android/assets" "$t/test-classes/com/android/tools"
cp -r "$cap/src/main/assets/." "$t/android/assets/"
[ ! -d src/main/assets ] || cp -r src/main/assets/. "$t/android/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$t/android/assets" -I "$t/android-all-14.jar" --extra-packages "$pkgs" \
  -J "$t/generated-sources/r" -F "$t/android/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/android/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$t/android/assets
android_custom_package=online.telletia.planner
PROPS
