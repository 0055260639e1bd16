#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml): puts the AARs' classes into target/classes, makes R and
# the binary resources with Debian's aapt, builds the native stand-in and copies the sources to compile.
# $1: the sources left out of the build (paths under src/main/java, white space between them).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aars $T/generated-sources/r $T/test-config/com/android/tools

# 1. AARs: classes and libs into target/classes, res kept (rewritten for aapt v1) for the resource build.
resdirs=(); packages=()
while read -r path; do
  name=$(basename "$path" .aar)
  dir=$T/aars/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$path" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    [ -d "$dir/res" ] && python3 tools/aapt_res.py "$dir/res"
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resdirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done < <(grep -o '/[^ ]*\.aar' $T/deps.txt | sort -u)

# 2. Framework attributes newer than Debian's framework-res (API 29), at android-all's ids.
ANDROID_ALL=$(grep -o '/[^ ]*android-all[^ ]*\.jar' $T/deps.txt | head -1)
if [ ! -f $T/android-patch.apk ]; then
  python3 tools/framework_patch.py "$ANDROID_ALL" "$FRAMEWORK" $T/android-patch
  aapt package -f -x -M $T/android-patch/AndroidManifest.xml -S $T/android-patch/res -F $T/android-patch.apk
fi

# 3. R for the app and every library package (one id set), and the resources apk for Robolectric.
mkdir -p src/main/assets
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.cymezo.tuanzi$' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" -I "$FRAMEWORK" -I $T/android-patch.apk \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_ -A src/main/assets
cat > $T/test-config/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.cymezo.tuanzi
EOF

# 4. The native face library stand-in.
bash stubs/native/build.sh $T/native

# 5. The sources to compile: the app's and the stand-ins', less those left out.
# The old test classes go too: on the test compile's class path, kotlinc took stale signatures from them.
rm -rf $T/src-main $T/kotlin-classes $T/kotlin-test-classes $T/test-classes; mkdir -p $T/src-main
cp -r src/main/java/. $T/src-main/
cp -r stubs/java/. $T/src-main/
for f in ${1:-}; do rm -f "$T/src-main/$f"; done
