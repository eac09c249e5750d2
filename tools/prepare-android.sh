#!/usr/bin/env bash
# Unpacks the aar dependencies onto the class path and makes R and the resource apk with aapt.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
out=${1:-$root/target}
mkdir -p "$out/classes" "$out/aar" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=()
packages=com.talrador.mobilesecurity:com.TalraDor.securebrowserlibv2:com.TalraDor.secureInputLib
for aar in "$out"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
    done
    # aapt 1 reads no <id name="x"/>
    [ -f "$dir/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$dir/res/values/values.xml"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages=$packages:$pkg
  fi
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" -A "$root/src/main/assets" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.generaliglobalassistance.mobileprotection
PROPS
# The libsentrykeys stand-in (stubs/native/sentrykeys.c); the tests find it through -Djava.library.path.
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p "$out/native"
gcc -shared -fPIC -I"$java_home/include" -I"$java_home/include/linux" \
  -o "$out/native/libsentrykeys.so" "$root/stubs/native/sentrykeys.c"
