#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (Maven puts no AAR on a class path), puts their classes
# on the class path (target/classes) and runs Debian's aapt once: R for this library and every AAR package,
# and the resource package Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
work=$target/aar-unpacked
mkdir -p "$work" "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # aapt1 refuses <id name="x"/> in values
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' 2>/dev/null || unzip -q -o "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
manifest=$base/src/main/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
own=()
[ -d "$base/src/main/res" ] && own=(-S "$base/src/main/res")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$manifest" "${own[@]}" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=com.sybelio.library.papercalculaterecognition
PROPS
