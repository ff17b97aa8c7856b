#!/usr/bin/env bash
# Generates R (Debian's aapt, from src/main/res and the AARs' res) and the Java of src/main/aidl
# (Debian's aidl) into target/generated-sources/android, packages the resources for Robolectric
# and names them in com/android/tools/test_config.properties. Compiles src/main/cpp for this
# machine's JVM (gcc, the JDK's include folders, Debian's libyuv) into target/native.
set -euo pipefail
root=$1 out=$2 jdk=$3
gen=$out/generated-sources/android res=$out/android-resources
rm -rf "$gen" "$res" && mkdir -p "$gen" "$res/com/android/tools"
dirs=() packages=app.location:com.syvonix.mop.plugins.modules.webview
[ -d "$root/src/main/assets" ] && dirs+=(-A "$root/src/main/assets")
while read -r dir package; do
    dirs+=(-S "$dir") packages+=":$package"
done < "$root/deps/target/aar-res-main.txt"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M "$root/src/main/AndroidManifest.xml" \
    -S "$root/src/main/res" "${dirs[@]}" --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$res/resources.ap_"
cat > "$res/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$res/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.syvonix.lib.applet
PROPS
if [ -d "$root/src/main/aidl" ]; then
    find "$root/src/main/aidl" -name '*.aidl' | sort | while read -r file; do
        aidl -I"$root/src/main/aidl" -o"$gen" "$file"
    done
fi
mkdir -p "$out/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" "$root/src/main/cpp/yuvutil.c" \
    -o "$out/native/libfin-yuvutil.so" -lyuv
