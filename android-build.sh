#!/usr/bin/env bash
# Android build steps that Maven lacks: unpacks the AARs that Maven copied to target/aars, puts their classes
# into target/classes (on javac's and surefire's class path) and makes R and target/resources.ap_ with aapt.
set -euo pipefail
cd "$(dirname "$0")"
work=target/aar-unpacked
mkdir -p target/classes "$work" target/generated-sources/r
res=()
packages=()
for aar in target/aars/*.aar; do
    dir="$work/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes -x 'META-INF/*'; fi
        done
    fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
