#!/usr/bin/env bash
# Run by Maven (generate-sources): unzips the AARs that maven-dependency-plugin copied to
# target/aars, puts their classes into target/classes, links the app's and the AARs' resources
# with Debian's aapt into target/resources.ap_ and the R sources, and writes the config that
# Robolectric's binary resource mode reads.
set -euo pipefail

base=$1
target=$2
app_package=com.prileria.app
framework=/usr/share/android-framework-res/framework-res.apk

unpacked=$target/aar-unpacked
gen=$target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$unpacked/$name
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects aapt2's <id name="x"/>.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        pkg=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.fragment's R stands in src/main/java as it is.
        if [ -n "$pkg" ] && [ "$pkg" != "androidx.fragment" ]; then packages+=("$pkg"); fi
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=$app_package
EOF
