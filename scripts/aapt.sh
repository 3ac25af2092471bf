#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied to target/aar and target/test-aar, puts their classes into
# target/classes and target/test-classes, and packages the app's resources with theirs into
# target/resources.ap_ with Debian's aapt.
# com.torbetro.application.R and androidx.fragment.R are committed, so aapt writes the main R
# under androidx.appcompat and skips androidx.fragment.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
res=(-S src/main/res)
extra=()
for aar in "$t"/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -q "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d "$t/classes"
    if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    if [ -s "$d/R.txt" ] && [ "$pkg" != androidx.fragment ] && [ "$pkg" != androidx.appcompat ]; then
        extra+=("$pkg")
    fi
done
for aar in "$t"/test-aar/*.aar; do
    unzip -p "$aar" classes.jar > "$t/classes.jar"
    unzip -qo "$t/classes.jar" -d "$t/test-classes"
done
# This aapt refuses <id name="x"/> and android:lStar, which its framework-res lacks; android:lStar
# becomes a local attribute so that androidx.core.R keeps its ColorStateListItem_android_lStar field.
find "$t"/aar -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' {} +
mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/generated-sources/r" \
    --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${extra[*]}")"
