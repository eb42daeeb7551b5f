#!/usr/bin/env bash
# Unpacks the library aars, patches their res for aapt 1 and makes R and resources.ap_ (see README).
set -euo pipefail
T=target
U=$T/aar-unpacked
mkdir -p $U $T/classes $T/test-classes $T/generated-sources/r
res_args=()
packages=()
for scope in compile runtime test; do
  [ -d $T/aar/$scope ] || continue
  for aar in $T/aar/$scope/*.aar; do
    d=$U/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d"
      unzip -q -o "$aar" -d "$d"
      # aapt 1 wants <item type="id"> and has no android:lStar (API 31)
      [ -d "$d/res" ] && find "$d/res" -name 'values*.xml' -print0 | xargs -0 -r sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g'
    fi
    dest=$T/classes
    [ $scope = test ] && dest=$T/test-classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d $dest -x 'META-INF/*' || [ $? = 11 ]; fi
    done
    if [ $scope != test ]; then
      [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
      packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra" -S src/main/res "${res_args[@]}"
