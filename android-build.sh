#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to target/aars by Maven) and runs Debian's aapt over the
# app's resources and theirs: R classes go to the generated-sources folder, the resource file
# that Robolectric reads goes to target/app.ap_.
set -euo pipefail
target=$1 gen=$2
root=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$gen"
res=(-S "$root/src/main/res") packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
  --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
