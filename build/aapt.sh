#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar/files, puts their classes where javac and the
# tests find them, and runs Debian's aapt over the app's and the AARs' resources: R for the app and
# for each library package, and the resource package that Robolectric reads.
set -euo pipefail
base=$1
target=$base/target
aars=$target/aar
res=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/files/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  case $name in
    androidx.test*) out=$target/test-classes ;;
    *) out=$target/classes ;;
  esac
  mkdir -p "$out"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=seven.quranamharic.music.sh
PROPS
