#!/usr/bin/env bash
# Build step called by pom.xml (generate-sources): unpacks the AARs that maven-dependency-plugin
# copied into target/aars, puts their classes on the class path, compiles every resource with
# Debian's aapt 1 (with the assets) into target/resources.ap_, generates R for the app and each
# library package, and writes the Robolectric test config that points at the resource package.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
unzip_to() { python3 -m zipfile -e "$1" "$2"; }

rm -rf "$t/aar" "$t/generated-sources/r" "$t/shim"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/shim/res/values" "$t/monitor-classes" \
  "$t/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  unzip_to "$aar" "$dir"
  out="$t/classes"
  [[ $name == monitor-* ]] && out="$t/monitor-classes"
  [ -f "$dir/classes.jar" ] && unzip_to "$dir/classes.jar" "$out"
  if [ -d "$dir/libs" ]; then for jar in "$dir"/libs/*.jar; do unzip_to "$jar" "$out"; done; fi
  [[ $name == monitor-* ]] && continue
  # AAR resources are written for aapt 2; aapt 1 wants these two forms.
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# android:lStar (API 31) is referred to by androidx.core; framework-res of API 29 lacks it.
cat > "$t/shim/res/values/attrs.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010547"/>
</resources>
XML
cat > "$t/shim/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
aapt package -f -x -M "$t/shim/AndroidManifest.xml" -S "$t/shim/res" -I "$framework" -F "$t/shim/shim.apk"

# The app's assets plus the real EGM96 geoid grid (Debian's proj-data) as geoid/egm96_15.gtx.
rm -rf "$t/assets" && mkdir -p "$t/assets/geoid"
cp -r "$root/src/main/assets/." "$t/assets/"
cp /usr/share/proj/egm96_15.gtx "$t/assets/geoid/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" -A "$t/assets" \
  -I "$framework" -I "$t/shim/shim.apk" --extra-packages "$extra" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_custom_package=com.dravenix.rtk.bridge
PROPS
