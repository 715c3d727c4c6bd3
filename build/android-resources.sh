#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their jars onto the class path) and runs Debian's aapt,
# which writes R (target/generated-sources/r) and the resource package Robolectric reads.
set -euo pipefail
target=$1
base=$(dirname "$target")
unpack() { # $1 = folder of copied AARs, $2 = where their classes go
  find "$1" -name '*.aar' | sort | while read -r aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
unpack "$target/aars" "$target/classes"
# test scope also lists the main AARs: only Robolectric's own go to test-classes
find "$target/test-aars" -name '*.aar' | while read -r aar; do
  if [ -f "$target/aars/${aar#$target/test-aars/}" ]; then rm -f "$aar"; fi
done
unpack "$target/test-aars" "$target/test-aar-classes"

res_args=() packages=()
for dir in $(find "$target/aars" -mindepth 1 -name AndroidManifest.xml -printf '%h\n' | sort); do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
packages+=(com.evbetec.mobil)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A "$base/src/main/assets" -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.tht.mobil
PROPS
