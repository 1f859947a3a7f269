#!/usr/bin/env bash
# Unpacks the AARs, puts their classes on the classpath, and runs aapt over the app's and the
# AARs' resources: R classes for every package the code imports, target/resources.ap_ and the
# settings Robolectric reads. Called by Maven with the build folder as $1.
set -e
t=$1; cd "$(dirname "$0")"
res=() pkgs=(com.ixtenix.engine com.ixtenix.funnetworks com.ixtenix.gamewall com.cybeto.gamewall com.ixtenix.talkingfriends.gui.view.wardrobe.offers)
for a in "$t"/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  out=$t/classes; [[ $(basename "$d") == monitor || $(basename "$d") == espresso* ]] && out=$t/test-classes
  [ -f "$d/classes.jar" ] && mkdir -p "$out" && unzip -q -o "$d/classes.jar" -d "$out"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res"); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")); fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" com.ixtenix.herodash > "$t/test-classes/com/android/tools/test_config.properties"
