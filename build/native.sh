#!/usr/bin/env bash
# Makes R.java and the resource APK with Debian's aapt, and security-lib with gcc.
set -euo pipefail
base=$1; target=$2; android_all=$3
for f in "$target"/aar-files/*.aar; do
  d="$target/aars/$(basename "$f" .aar)"
  [ -d "$d" ] || { mkdir -p "$d" && (cd "$d" && jar xf "$f"); }
  # Debian's aapt reads ids only in the older <item type="id"> form.
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i -E -e '/<attr name="android:lStar"/d' -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
done
res_args=(-S "$base/src/main/res")
pkgs=""
for d in "$target"/aars/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -d "$d/res" ] && [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes" "$target/native"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  ${pkgs:+--extra-packages "${pkgs#:}"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
# The first commit's Manifest.java stays the one copy.
find "$target/generated-sources/r" -name Manifest.java -delete
mkdir -p "$target/test-classes/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.dratalin.hulizhushou\n' \
  "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" \
  > "$target/test-classes/com/android/tools/test_config.properties"
# android-all holds Context's hidden static getToken(Context), which the SDK's android.jar lacks and
# HonorPushService.getToken would clash with: javac reads a copy without it (removed after compile).
mkdir -p "$target/classes/android/content"
unzip -p "$android_all" android/content/Context.class \
  | perl -0777 -pe 's/\x01\x00\x08getToken/\x01\x00\x08getTokeX/g' \
  > "$target/classes/android/content/Context.class"
jh=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" \
  -o "$target/native/libsecurity-lib.so" "$base/src/main/c/security-lib.c" -lpthread
# JSExecutor binds "jsc": Debian's JavaScriptCore serves that C API.
jsc=$(ls /usr/lib/*/libjavascriptcoregtk-4.1.so.0 | head -1)
ln -sf "$jsc" "$target/native/libjsc.so"
