#!/usr/bin/env bash
# Maven の generate-sources で target/ から呼ばれる（pom.xml）。
# 各 AAR のクラスを classes/ へ展開し、Debian の aapt でアプリと AAR のリソースから
# R（classes/ へコンパイル）と Robolectric が読むリソース apk を作る。
set -e
rm -rf aar r; mkdir -p aar r classes test-classes/com/android/tools
res=(); pkgs=()
for a in aars/*.aar; do
  d=aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d classes -x 'META-INF/*'; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
m=$(cd ../src/main && pwd)/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --non-constant-id -M "$m" -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_
javac -nowarn -d classes $(find r -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=jp.dorlemex.readingmemo\n' \
  "$m" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
