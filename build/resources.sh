#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class path (their classes.jar and libs/*.jar
# unzipped into target/classes, or target/test-classes for test AARs) and links the app's resources
# with Debian's aapt into target/app-res.apk, with an R class for every library.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
r_dir=target/generated-sources/r
res_args=() packages=()
for scope in main test; do
  classes=target/classes; [ "$scope" = test ] && classes=target/test-classes
  mkdir -p "$classes"
  for aar in target/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    # The test folder holds the main AARs too.
    [ "$scope" = test ] && [ -e "target/aar/main/$(basename "$aar")" ] && continue
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$scope" = main ] || continue
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages+=("$package")
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither aapt2's <id name=…/> nor android:lStar, which API 29's framework lacks.
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)"\s*/>|<item name="\1" type="id"/>|g' \
        -e 's|<attr name="android:lStar"\s*/>||g' -e 's|android:lStar="[^"]*"||g' {} +
      res_args+=(-S "$dir/res")
    fi
  done
done
rm -rf "$r_dir"; mkdir -p "$r_dir"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$r_dir" -F target/app-res.apk
# The hand-written src/main/java/app/dranera/android/R.java is the app's R; public.xml pins its ids.
rm -rf "$r_dir/app"
