#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs onto the class path, links the resources with
# Debian's aapt (R for the app and every library package, and the resource APK Robolectric reads),
# builds the JNI stand-ins of stubs/native with gcc, and makes the stand-in server's TLS files.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
export JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$target/classes" "$target/native" "$target/generated-sources/r" "$target/assets"

packages=()
resdirs=()
for aar in "$target"/aars/*.aar; do
  dir="${aar%.aar}"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$target/classes"; done
  fi
  [ -d "$dir/res" ] && resdirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

extra=$(IFS=:; echo "${packages[*]}")
# Resources are linked again only when the manifest or a resource changed since the last link.
if [ ! -f "$target/resources.ap_" ] || [ -n "$(find src/main/AndroidManifest.xml src/main/res -newer "$target/resources.ap_" | head -n 1)" ]; then
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resdirs[@]}" \
  -A "$target/assets" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$extra"
fi

for src in stubs/native/*.c; do
  [ -f "$src" ] || continue
  name=$(basename "$src" .c)
  [ "$target/native/lib$name.so" -nt "$src" ] && continue
  gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$target/native/lib$name.so" "$src"
done

# The stand-in server answers https://vpnservice.example/ on this machine: the test and start JVMs
# read this hosts file and trust this certificate.
printf '127.0.0.1 vpnservice.example localhost %s\n' "$(grep -o '[a-z0-9]\+\.vpnservice\.example' stubs/server/servers.json | sort -u | tr '\n' ' ')" > "$target/hosts"
if [ ! -f "$target/standin.p12" ]; then
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=vpnservice.example" -ext "SAN=dns:vpnservice.example" \
    -storetype PKCS12 -keystore "$target/standin.p12" -storepass standin -keypass standin >/dev/null 2>&1
fi
