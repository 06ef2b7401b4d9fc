#!/usr/bin/env bash
# Resource step of the Maven build (generate-sources), given the build folder (default target):
# unpacks the AARs that Maven copied to <build>/aar, puts their classes on the class path (main AARs
# in <build>/classes, test-only ones in <build>/test-classes), and runs Debian's aapt over the app's
# res and assets and the AARs' res. It writes R.java for the app and each AAR package,
# <build>/resources.ap_, and the test_config.properties that points Robolectric at them.
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(realpath -m "${1:-target}")
rm -rf "$out/aar/unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar/unpacked" "$out/generated-sources/r" "$out/classes" "$out/test-classes/com/android/tools"
res=(); packages=()
for aar in "$out"/aar/test/*.aar; do
  name=$(basename "$aar" .aar); dir="$out/aar/unpacked/$name"
  unzip -q -o "$aar" -d "$dir"
  classes="$out/test-classes"; [ -f "$out/aar/main/$name.aar" ] && classes="$out/classes"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
  [ "$classes" = "$out/classes" ] && [ -d "$dir/res" ] || continue
  # Debian's aapt reads no <id> tag: write it as the <item type="id"> it stands for.
  { grep -rl '<id ' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=ie.elrodor.app
PROPERTIES
