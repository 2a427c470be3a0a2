#!/usr/bin/env bash
# Android build steps Maven has no plugin for: puts the AAR libraries' classes on the classpath, compiles and
# links the app's and the libraries' resources with aapt2 into R classes and a resource apk, and writes the
# config that tells Robolectric where the manifest and the resource apk (which holds the assets) are.
set -euo pipefail
cd "$1"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aapt $t/generated-sources/r
unpack() { # $1 = folder of AARs, $2 = where their classes go
  for a in "$1"/*.aar; do
    d=${a%.aar}
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
  done
  return 0
}
unpack $t/aars $t/classes
unpack $t/test-aars $t/test-classes
libs=(); pkgs=()
for a in $t/aars/*.aar; do
  d=${a%.aar}; n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f $t/aapt/$n.zip ] || aapt2 compile --dir "$d/res" -o $t/aapt/$n.zip
    libs+=(-R $t/aapt/$n.zip)
  fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -f $t/aapt/app.zip
aapt2 compile --dir src/main/res -o $t/aapt/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 -A src/main/assets \
  "${libs[@]}" -R $t/aapt/app.zip --java $t/generated-sources/r \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -o $t/resources.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.melbevel.instarabbi
END
