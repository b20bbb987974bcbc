#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml): unpacks the AARs copied to target/aar, puts their
# classes into target/classes, and links src/main/res with their res into target/resources.apk with
# Debian's aapt, writing the library R classes. src/main/java/.../R.java stays the app's R.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$j"); fi
    done
    if [ -d "$d/res" ]; then
        # aapt1 links against API 29: drop API 31 attributes and write ids in its form.
        rm -rf "$d/res/values-v31"
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.apk" \
    -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$T/generated-sources/r/com/elvitix/app/R.java"
echo "android_resource_apk=$T/resources.apk" > "$T/test-classes/com/android/tools/test_config.properties"
