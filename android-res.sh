#!/usr/bin/env bash
# android-res.sh FRAMEWORK_RES_APK: run by Maven in generate-sources, after the aars are copied to
# target/aars and target/test-aars. Puts each aar's classes on the classpath (target/classes, or
# target/test-classes for the test ones), then has aapt make R for the app and the libraries, and
# target/resources.ap_ (resources and assets) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
framework=$1
res=(-S src/main/res)
packages=()
unpack() { # aar, folder for its classes
  local dir=${1%.aar}
  rm -rf "$dir" && unzip -qo "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
  done
}
for aar in target/test-aars/*.aar; do
  unpack "$aar" target/test-classes
done
for aar in target/aars/*.aar; do
  unpack "$aar" target/classes
  dir=${aar%.aar}
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  -A src/main/assets --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
