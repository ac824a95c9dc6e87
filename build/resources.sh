#!/bin/bash
# Puts the AARs' classes on the class path and compiles the app's and their resources with aapt:
# R for the app and each library, target/resources.ap_, and the file that tells Robolectric of both.
set -e
cd "$(dirname "$0")/.."
res=() packages=()
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
done
mkdir -p target/generated-sources/r target/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=ralleren.driver\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > target/classes/com/android/tools/test_config.properties
