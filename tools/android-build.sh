#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied (aars, PullToRefresh's apklib), puts their classes
# into target/classes, and runs Debian's aapt over the app's and the libraries' res to make R and
# the resources apk that Robolectric reads.
# Usage: android-build.sh <folder of aar/apklib files> <target folder>
set -euo pipefail
libs=$1 target=$2
cd "$(dirname "$0")/.."
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/android"
res_args=() packages=()
for lib in "$libs"/*.aar "$libs"/*.apklib; do
    dir=${lib%.*}
    [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$lib" -d "$dir"; }
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/android/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
