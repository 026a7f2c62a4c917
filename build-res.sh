#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar, puts their classes on the
# class path and has Debian's aapt build R for the app and every library package.
set -euo pipefail
top=$(pwd)
out=$top/target
mkdir -p "$out/classes" "$out/generated-sources/r"
res_args=() packages=()
for aar in "$out"/aar/*.aar; do
  dir=$out/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$out/classes" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/resources.ap_"
