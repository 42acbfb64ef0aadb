#!/usr/bin/env bash
# Run by the Maven build (generate-sources): unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes on the class path, and links the resources with Debian's aapt.
# Usage: android-prepare.sh TARGET_DIR GENERATED_R_DIR
set -euo pipefail
target=$1
gen=$2
framework=/usr/share/android-framework-res/framework-res.apk

# unpack AAR_DIR CLASSES_DIR: each AAR to TARGET/aar/NAME, its jars into CLASSES_DIR
unpack() {
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir="$target/aar/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack "$target/aars/main" "$target/classes"
unpack "$target/aars/test" "$target/test-classes"

# aapt 1 with the API 29 framework: drop the API 30+ folders, the android:lStar attribute, and
# write aapt 2's short <id name="x"/> the long way.
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aars/main/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ]; then
    rm -rf "$dir"/res/*-v3[0-9]*
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\/>/d' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
  -I "$framework" -J "$gen" --custom-package "${packages[0]}" \
  ${extra:+--extra-packages "$extra"} -F "$target/resources.ap_"

# core's code reads ColorStateListItem_android_lStar, which the dropped attribute defined.
find "$gen" -name R.java -exec sed -i \
  's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=.*$/&\n\1public static final int ColorStateListItem_android_lStar = ColorStateListItem_lStar;/' {} +

# Robolectric reads the manifest and the linked resources from here (binary resource mode).
config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.pulseunit
PROPS
