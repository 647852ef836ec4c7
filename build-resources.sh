#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars and compiles their res/ with the app's in one
# aapt run: R sources, the resources .ap_ (assets stored uncompressed) and Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
t=$top/target
rm -rf "$t/aar"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

# $1: AAR; $2: folder its classes go to. Prints the AAR's unpacked folder.
unpack() {
  local d=$t/aar/$(basename "$1" .aar)
  mkdir -p "$d"
  (cd "$d" && jar xf "$1")
  if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$d/classes.jar"); fi
  echo "$d"
}

res=(-S "$top/src/main/res")
packages=()
for a in "$t"/aars/main/*.aar; do
  d=$(unpack "$a" "$t/classes")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 rejects <id name="x"/>; it takes <item type="id" name="x"/>.
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
for a in "$t"/aars/test/*.aar; do
  [ -e "$t/aars/main/$(basename "$a")" ] || unpack "$a" "$t/test-classes" > /dev/null
done

aapt package -f -m --auto-add-overlay -0 "" \
  -M "$top/src/main/AndroidManifest.xml" "${res[@]}" -A "$top/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ralrolin.schoolyardmatching
EOF
