#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the AARs that Maven resolved, puts their classes in
# target/aar-classes, and makes R (com.torbevo.bl, cn.kt.baselib and each AAR's package) and the resource apk with
# Debian's aapt; writes the file through which Robolectric finds them.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars="$target/aars"
classes="$target/aar-classes"
stamp="$target/aars.unpacked"
if ! cmp -s "$target/aars.txt" "$stamp" 2>/dev/null; then
  rm -rf "$aars" "$classes"
  mkdir -p "$aars" "$classes"
  tr ':' '\n' < "$target/aars.txt" | while read -r aar; do
    [ -n "$aar" ] || continue
    dir="$aars/$(echo "$aar" | md5sum | cut -c1-12)-$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" || [ $? -eq 11 ]; fi
    done
  done
  cp "$target/aars.txt" "$stamp"
fi
res_args=()
packages=()
for dir in "$aars"/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
packages+=(cn.kt.baselib)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
conf="$target/generated-test-resources/android/com/android/tools"
mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.torbevo.bl
PROPS
