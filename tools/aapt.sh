#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes), compiles the resources with Debian's aapt,
# writes the library R classes and Robolectric's test_config.properties, and the stand-in server's
# hosts file and certificate for the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aar-x" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qqo "$j" -d "$T/classes" -x 'META-INF/*' 'module-info.class' >/dev/null
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != androidx.appcompat ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_" \
  -J "$T/generated-sources/r" --custom-package androidx.appcompat --extra-packages "$extra"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dalteria.securetrackweb
P
hosts=$(grep -rhoE '//[a-z0-9.-]+\.example' src | sort -u | sed 's#//##')
printf '127.0.0.1 %s\n' $hosts > "$T/hosts"
if [ ! -f "$T/stub.jks" ]; then
  keytool -genkeypair -keystore "$T/stub.jks" -storepass changeit -keypass changeit -alias stub \
    -keyalg RSA -validity 3650 -dname CN=localhost -ext "SAN=$(printf 'dns:%s,' $hosts | sed 's/,$//')" >/dev/null 2>&1
fi
