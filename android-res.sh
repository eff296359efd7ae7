#!/bin/bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path, compiles
# their res/ with the app's by Debian's aapt (R for the app and every library package) and writes
# Robolectric's test_config.properties.
set -e
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/aapt" "$target/test-classes/com/android/tools" "$target/assets"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # unzip exits 11 when a jar has no META-INF to leave out; any other failure stops the build.
        [ ! -f "$jar" ] || unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 10 rejects three forms that aapt2 writes into AARs.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]+") format="[^"]+"#\1#g' \
            -e 's#<attr format="[^"]+" (name="android:[^"]+")#<attr \1#g' {} +
        find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=com.peldetor.okalone
EOF
