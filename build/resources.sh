#!/usr/bin/env bash
# Run by Maven in generate-sources, after the AARs are copied into target/aar: puts the
# libraries' classes on the class path (target/classes; androidx.test's in target/test-classes),
# compiles and links the app's, Capacitor's and the libraries' resources with Debian's aapt2
# against framework-res.apk (ids pinned to src/main/java/com/aldatra/app/R.java), writes the
# libraries' R classes and the file Robolectric reads them from.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD t=$PWD/target a=$PWD/target/aar
rm -rf "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/flat" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

for aar in "$a"/*.aar; do rm -rf "${aar%.aar}"; unzip -qo "$aar" -d "${aar%.aar}"; done
# androidx.core's android:lStar is newer than Debian's framework-res (API 29)
sed -i '/<attr name="android:lStar"\/>/d' "$a/core/res/values/values.xml"
overlays=() packages=(com.getcapacitor.android)
for lib in "$a"/*/; do
  name=$(basename "$lib")
  if [ "$name" = monitor ]; then dest=$t/test-classes; else dest=$t/classes; fi
  unzip -qo "$lib/classes.jar" -d "$dest"
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
  if [ -d "$lib/res" ]; then
    aapt2 compile --dir "$lib/res" -o "$t/flat/$name.zip"
    overlays+=(-R "$t/flat/$name.zip")
  fi
done
aapt2 compile --dir node_modules/@capacitor/android/capacitor/src/main/res -o "$t/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"

# Debian's framework-res (API 29) lacks android:dataExtractionRules (API 31)
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"

# one line per field of R.java: com.aldatra.app:type/name = 0x7f...
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; if (type == "style") gsub("_", ".", name)
       printf "com.aldatra.app:%s/%s = 0x%08x\n", type, name, $6 }' \
  src/main/java/com/aldatra/app/R.java > "$t/stable-ids.txt"

aapt2 link -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay --warn-manifest-validation \
  "${overlays[@]}" -R "$t/flat/capacitor.zip" -R "$t/flat/app.zip" \
  --manifest "$t/AndroidManifest.xml" -A src/main/assets --stable-ids "$t/stable-ids.txt" \
  --java "$t/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -o "$t/resources.apk"
rm "$t/generated-sources/r/com/aldatra/app/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_merged_assets=$root/src/main/assets
android_custom_package=com.aldatra.app
PROPS
