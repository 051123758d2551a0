#!/usr/bin/env bash
# Joins the served AARs to the build: their classes go into the compile output, their res/ is linked
# with the app's res/ by Debian's aapt, which writes R.java and the resources apk that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-target}
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/classes/com/android/tools" "$T/aar-res" "$T/generated-sources/r"
res_args=()
packages=com.mobile.bizo.tattoolibrary:com.mobile.bizo.applibrary
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar-res/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$T/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.apk"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.apk
android_custom_package=com.mobile.bizo.tattoo.two
EOF
