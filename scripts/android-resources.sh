#!/bin/sh
# Runs in generate-sources: unpacks the AARs that Maven copied into target/aar, puts their classes
# into target/classes, makes R for the app and the libraries with aapt, and tells Robolectric
# where the manifest and the resources are.
set -e
T=target
rm -rf $T/aar-unpacked
mkdir -p $T/aar-unpacked $T/classes/com/android/tools $T/generated-sources/r
packages=""
resources=""
for aar in $T/aar/*.aar; do
    dir=$T/aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d $T/classes -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        # Debian's aapt (Android 10) rejects these two forms in library values
        find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/"android:lStar"/d' {} +
        resources="$resources -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay --custom-package com.belrevan.android.nativeapp \
    --extra-packages "${packages#:}" -M src/main/AndroidManifest.xml -S src/main/res $resources \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.belrevan.android.nativeapp
PROPERTIES
