#!/usr/bin/env bash
# Called by the pom in generate-sources, after the AARs are copied to target/aar.
# 1. Unpacks each AAR and puts each AAR's classes (classes.jar and libs/*.jar) into target/classes, which is on the
#    compile and test class paths.
# 2. Compiles src/main/res with the AARs' resources (Debian's aapt): the app's R, the R of each
#    library package that has resources (androidx.core left out: src/main/java holds its R), and
#    the resource APK that Robolectric runs on, which carries stubs/assets: the settings that point
#    the app at the stand-in servers whenever it runs under Robolectric here (the app ships none).
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/aapt"

res_args=() packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}/
  rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [[ -f $jar ]] && (cd "$target/classes" && jar xf "$jar")
  done
  [[ -d ${aar}res ]] && res_args+=(-S "${aar}res")
  if [[ -s ${aar}R.txt ]]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${aar}AndroidManifest.xml" | head -n 1)
    [[ -n $pkg && $pkg != androidx.core ]] && packages+=("$pkg")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -A "$root/stubs/assets" -J "$target/generated-sources/aapt" -F "$target/resources.apk" \
  --extra-packages "$extra"
