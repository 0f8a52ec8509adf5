#!/usr/bin/env bash
# generate-sources step: unpacks the AARs that Maven copied, puts their classes on the class paths,
# and runs Debian's aapt to make R (app + every library with resources) and the resource apk
# that Robolectric loads.
set -euo pipefail
B=$1
P=$(cd "$(dirname "$0")" && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
unpack() { # aar-dir classes-dir
  mkdir -p "$B/aar" "$2"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d="$B/aar/$(basename "$f" .aar)"
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -qo "$f" -d "$d"
    fi
    if [ ! -e "$d/.unpacked-$(basename "$2")" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -e "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'
      done
      touch "$d/.unpacked-$(basename "$2")"
    fi
  done
}
unpack "$B/aars" "$B/classes"
unpack "$B/test-aars" "$B/test-classes"
[ -e "$P/src/main/AndroidManifest.xml" ] || exit 0
args=() pkgs=()
for f in "$B"/aars/*.aar; do
  d="$B/aar/$(basename "$f" .aar)"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    args+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$B/gen"
res=(); [ -d "$P/src/main/res" ] && res=(-S "$P/src/main/res")
assets=(); [ -d "$P/src/main/assets" ] && assets=(-A "$P/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$P/src/main/AndroidManifest.xml" "${res[@]}" "${args[@]}" "${assets[@]}" \
  -I "$FW" -J "$B/gen" -F "$B/app.ap_" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
mkdir -p "$B/test-classes/com/android/tools"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$P/src/main/AndroidManifest.xml
android_resource_apk=$B/app.ap_
android_custom_package=com.valrivex
PROPS
