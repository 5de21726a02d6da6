#!/usr/bin/env bash
# Compiles src/main/res with the unpacked AARs' res into R.java (app and library packages) and
# the resource APK that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")"
# AARs' classes.jar go into target/classes: Maven puts no AAR on a class path
out=${1:-target}
mkdir -p "$out/classes"
for a in "$out"/aar/*.aar; do
  d=${a%.aar}
  if [ ! -d "$d" ]; then
    unzip -q -o "$a" classes.jar AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
    # aapt reads an id declared as <item type="id">, not as the newer <id> tag
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
  fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out/classes"
done
res=(-S src/main/res)
pkgs=(sollerix.lib)   # the library's code imports sollerix.lib.R
for d in "$out"/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# assets: the app's own, and the vtm-themes jar's render themes under themes/ (theme/Themes) with
# their symbols, patterns and textures
rm -rf "$out/assets" && mkdir -p "$out/assets/themes" && cp -r src/main/assets/. "$out/assets/"
if [ -f "$out/themes/vtm-themes.jar" ]; then
  rm -rf "$out/themes/x" && unzip -q -o "$out/themes/vtm-themes.jar" 'assets/*' -d "$out/themes/x"
  cp "$out/themes/x/assets/vtm/"*.xml "$out/assets/themes/"
  cp -r "$out/themes/x/assets/"{symbols,patterns,textures} "$out/assets/"
fi
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
  "${res[@]}" -A "$out/assets" ${extra:+--extra-packages "$extra"} -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$(cd "$out" && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
P
