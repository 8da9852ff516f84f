#!/usr/bin/env bash
# Called by pom.xml before the compile: puts the AARs' classes and their R classes into target/classes, links the
# app's and the AARs' resources with Debian's aapt2 into target/res.apk at the ids of R.java, and tells Robolectric.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/classes" "$t/res" "$t/r" "$t/test-classes/com/android/tools"
zips=() pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$d.zip"; zips+=("$d.zip"); fi
done
aapt2 compile --dir src/main/res -o "$t/res/app.zip"
awk '/ class /{t=$5} / int /{n=$4; if (t=="style") gsub("_",".",n); print "ru.dorlatec.app:" t "/" n " = " substr($6,1,10)}' \
  src/main/java/ru/dorlatec/app/R.java > "$t/res/ids.txt"
aapt2 link -o "$t/res.apk" -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay "${zips[@]}" -R "$t/res/app.zip" --stable-ids "$t/res/ids.txt" \
  --java "$t/r" --custom-package androidx.appcompat --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d "$t/classes" $(find "$t/r" -name '*.java')
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CFG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/res.apk
android_custom_package=ru.dorlatec.app
CFG
