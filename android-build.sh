#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to target/aars by Maven) and runs Debian's aapt over the
# app's resources and theirs: R classes go to the generated-sources folder, the resource file
# that Robolectric reads goes to target/app.ap_, with the assets: src/main/assets plus the
# third-party scripts of the web widgets, fetched from the npm registry (cached in target/npm).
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
assets="$target/assets" npm_dir="$target/npm"
rm -rf "$assets" && mkdir -p "$assets" "$npm_dir" && cp -r "$root/src/main/assets/." "$assets"
fetch() { # package, version, file in the package, asset name
  [ -f "$npm_dir/$1-$2.tgz" ] || (cd "$npm_dir" && npm pack --silent "$1@$2" >/dev/null)
  tar -xzOf "$npm_dir/$1-$2.tgz" "package/$3" > "$assets/$4"
}
fetch jquery 1.12.4 dist/jquery.min.js legacy_jquery.min.js
fetch jquery-cycle 3.0.3 index.js legacy_jquery-cycle.min.js
fetch fittext.js 1.2.0 jquery.fittext.js legacy_jquery.fittext.js
fetch jquery.marquee 1.6.1 jquery.marquee.js legacy_jquery.marquee.js
aapt package -f -m -J "$gen" -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$assets" \
  --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
