#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class paths and makes R with Debian's aapt.
# $1: the build folder, $2: the androidx packages whose R classes aapt writes too.
set -euo pipefail
out=$1; packages=$2; root=$(cd "$(dirname "$0")/.." && pwd)
for scope in main test; do
  for aar in "$out"/aar-files/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/aar/$scope/$(basename "$aar" .aar)"
    [ -d "$dir" ] && [ "$dir" -nt "$aar" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    # Debian's aapt rejects <id name=".."/> tags and the attribute android:lStar
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
    fi
  done
done
classes="$out/classes"; tests="$out/test-classes"
mkdir -p "$classes" "$tests" "$out/generated-sources/r" "$tests/com/android/tools"
res_args=()
for dir in "$out"/aar/main/*/; do
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
for dir in "$out"/aar/test/*/; do
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$tests" -x 'META-INF/*'
done
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" \
  -A "$root/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" \
  -J "$out/generated-sources/r" \
  -F "$out/resources.ap_"
# Robolectric finds the app's resources through this file
cat > "$tests/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.cyratia.stracks
PROPS
