#!/bin/sh
# Unpacks every AAR that maven-dependency-plugin copied to $1/aars, links the app's resources with
# theirs through Debian's aapt (R classes for the AARs' packages, resources.ap_ for Robolectric) and
# writes the test_config.properties that Robolectric's binary resource mode reads.
set -eu
target=$(cd "$1" && pwd)
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/r"
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/test-classes/com/android/tools"

set -- -S "$root/src/main/res"
packages=""
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$dir" 2>/dev/null || true
    if [ -d "$dir/res" ]; then
        # aapt (v1) reads neither aapt2's <id name="x"/> form nor API 31's android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' \
            -e 's# android:lStar="[^"]*"##g' {} +
        set -- "$@" -S "$dir/res"
    fi
    if [ -s "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$package"
    fi
done

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/AndroidManifest.xml" "$@" -I "$framework" \
    --extra-packages "$packages" -J "$gen" -F "$target/resources.ap_"
# The app's own R (src/main/java/com/zenvivex/app/R.java) keeps its numbers; res/values/public.xml pins them.
rm -f "$gen/com/zenvivex/app/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$target/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.zenvivex.app
EOF
