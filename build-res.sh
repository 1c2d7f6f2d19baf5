#!/usr/bin/env bash
# Run by Maven (generate-sources): unzips the AARs' classes onto the class paths, makes R for the app
# and the libraries with Debian's aapt, and points Robolectric at the resource apk.
set -euo pipefail
t=target
res=()
for dir in main test; do
    out=$t/classes; [ $dir = test ] && out=$t/test-classes
    mkdir -p $out
    for aar in $t/aar/$dir/*.aar; do
        d=${aar%.aar}
        rm -rf "$d"; unzip -qo "$aar" -d "$d"
        [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
        [ $dir = main ] && [ -d "$d/res" ] && res+=(-S "$d/res")
    done
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:com.github.clans.fab:com.davemorrissey.labs.subscaleview
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=org.cyvivan.pencilsketchphotomaker
PROPS
