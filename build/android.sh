#!/bin/bash
# Android build steps Maven has no plugin for: unpacks the aar libraries (classes where javac and Robolectric see
# them, res/ for aapt), makes R with Debian's aapt, tells Robolectric where the app's resources are, and makes the
# stand-ins' key pair (stubs/) with keytool.
# Usage: android.sh BUILD_DIR FRAMEWORK_RES_APK
set -e
mkdir -p "$1"; B="$(cd "$1" && pwd)"; FRAMEWORK="$2"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$B/aar" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r" "$B/stubs"
RES=(); PACKAGES=()
for aar in "$B"/aars/*.aar; do
    dir="$B/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        # aapt v1 rejects <id name="..."/>; the same entry as an item passes
        [ -d "$dir/res/values" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
    fi
    [ -f "$dir/classes.jar" ] && (cd "$B/classes" && jar xf "$dir/classes.jar")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES+=(-S "$dir/res")
        PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$B/classes/META-INF"
EXTRA="il.co.evvelia.aipmlib$(printf ':%s' "${PACKAGES[@]}")"
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${RES[@]}" \
    -I "$FRAMEWORK" -J "$B/generated-sources/r" --extra-packages "$EXTRA" -F "$B/app.apk"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$B/app.apk
android_custom_package=il.co.evvelia.amnir.amnirdriver
PROPS
if [ ! -f "$B/stubs/stubs.p12" ]; then
    keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
        -keystore "$B/stubs/stubs.p12" -storepass changeit -keypass changeit -dname CN=ws.example \
        -ext SAN=dns:ws.example,dns:reports.example,dns:reports-qa.example,dns:play.google.com,ip:127.0.0.1
    keytool -exportcert -alias stubs -keystore "$B/stubs/stubs.p12" -storepass changeit -file "$B/stubs/stubs.cer"
    keytool -importcert -noprompt -alias stubs -file "$B/stubs/stubs.cer" -storetype PKCS12 \
        -keystore "$B/stubs/truststore.p12" -storepass changeit
fi
