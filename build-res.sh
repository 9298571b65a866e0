#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes in target/classes, links the library's resources with theirs by
# Debian's aapt into R classes and a resource apk, and writes the config through which Robolectric
# finds that apk and the manifest.
set -euo pipefail
T=$PWD/target
rm -rf "$T/aar" "$T/r"
mkdir -p "$T/aar" "$T/r" "$T/classes" "$T/assets" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aars/*.aar; do
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    [ -d "$d/res" ] || continue
    # aapt v1 takes ids only as <item type="id">.
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/r" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/assets
android_custom_package=com.quaveria.checkout
PROPS
