#!/usr/bin/env bash
# Build step run by Maven (generate-sources): links the app's resources with its libraries' as an
# Android build does. It unpacks each AAR that Maven copied to target/aars-main, or to aars-test for
# test-only AARs, puts its classes on the class path (target/classes, or target/test-classes), and runs
# Debian's aapt to write target/resources.ap_ and the libraries' R classes. The committed R.java stays
# the app's R.
set -euo pipefail
shopt -s nullglob
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
GEN=$T/generated-sources/r
rm -rf "$T/aar" "$GEN"
mkdir -p "$T/aar" "$GEN" "$T/classes" "$T/test-classes"

res=(-S src/main/res -S "$CAP/res")
pkgs=com.getcapacitor.android
for a in "$T"/aars-main/*.aar "$T"/aars-test/*.aar; do
    n=$(basename "$a" .aar)
    d=$T/aar/$n
    mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    out=$T/classes
    [ "$a" = "$T/aars-main/$n.aar" ] || out=$T/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$j" ]; then (cd "$out" && jar xf "$j" && rm -rf META-INF/MANIFEST.MF); fi
    done
    [ "$out" = "$T/classes" ] || continue
    if [ -d "$d/res" ]; then
        # aapt 1 wants <item type="id"> for <id>, and its framework lacks android:lStar (API 31).
        find "$d/res" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$d/res")
    fi
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    pkgs+=":$p"
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A "$CAP/assets" -J "$GEN" --extra-packages "$pkgs" -F "$T/resources.ap_"
# Only the libraries' R classes are compiled: com.ixvolix.player.R is the committed one.
rm -rf "$GEN/com/ixvolix/player"
