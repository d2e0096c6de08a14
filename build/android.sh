#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unzips the AARs that Maven copied to target/aars,
# puts their classes into the class output, makes R for the app and each library package with
# Debian's aapt, packs the resource apk that Robolectric reads, and makes the stub server's
# self-signed certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=src/main/AndroidManifest.xml
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/r" "$T/stub"

res=(-S src/main/res)
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  [ -d "$dir" ] || unzip -q -o "$aar" -d "$dir"
  out="$T/classes"
  case "$name" in androidx.test.*) out="$T/test-classes" ;; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
done

for pkg in com.dravizo.vivi android.support.v7.appcompat android.support.design android.support.compat \
    android.support.v7.recyclerview android.support.coordinatorlayout android.support.transition \
    android.support.v7.cardview com.cocosw.bottomsheet; do
  mkdir -p "$T/r/$pkg"
  aapt package -f -m --auto-add-overlay --custom-package "$pkg" -J "$T/r/$pkg" -M "$MANIFEST" "${res[@]}" -I "$FW"
done
aapt package -f --auto-add-overlay -M "$MANIFEST" "${res[@]}" -I "$FW" -F "$T/resources.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.apk
android_merged_manifest=$PWD/$MANIFEST
android_custom_package=com.dravizo.vivi
PROPS

if [ ! -f "$T/stub/trust.p12" ]; then
  hosts=$(awk '$1 == "127.0.0.1" {for (i = 2; i <= NF; i++) printf "dns:%s,", $i}' stubs/hosts)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$T/stub/server.p12" -storepass changeit -dname CN=localhost -ext "SAN=${hosts}ip:127.0.0.1"
  keytool -exportcert -alias stub -keystore "$T/stub/server.p12" -storepass changeit -file "$T/stub/stub.cer"
  keytool -importcert -noprompt -alias stub -file "$T/stub/stub.cer" -storetype PKCS12 \
    -keystore "$T/stub/trust.p12" -storepass changeit
fi
