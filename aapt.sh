#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes in target/classes, makes R and the resource APK with Debian's aapt,
# and tells Robolectric where the app's manifest, assets and resources are.
set -e
cd "$(dirname "$0")"
top=$PWD
cd target/aar
res=()
packages=()
for aar in *.aar; do
  dir=$(basename "$aar" .aar)
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$top/target/classes"; fi
  if [ -d "$dir/res" ]; then res+=(-S "$PWD/$dir/res"); fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p "$top/target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" \
  -A "$top/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$top/target/generated-sources/r" -F "$top/target/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
config="$top/target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/target/resources.ap_
android_custom_package=tw.calsabex.www.home01
EOF
