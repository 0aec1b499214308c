#!/usr/bin/env bash
# Resource build, run by Maven in process-sources after maven-dependency-plugin has copied the AARs
# to target/dependency/<scope>/. AAR classes go to target/classes (test AARs to target/test-classes),
# resources are linked by Debian's aapt2 into target/res.apk and the library R classes are generated
# into target/generated-sources/r. Ids are pinned to the two committed R.java files.
set -euo pipefail
shopt -s nullglob
t=target a=target/aar g=target/generated-sources/r
rm -rf $a $g && mkdir -p $a $g $t/classes $t/test-classes
res=()
for scope in compile runtime test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for f in $t/dependency/$scope/*.aar; do
    d=$a/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d $out; done
    if [ $scope != test ] && [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$d.zip"; res+=(-R "$d.zip"); fi
  done
done
# android:attr/lStar (API 31), which the API-29 framework-res lacks
echo '<manifest package="android"/>' > $a/android.xml
aapt2 compile --dir stubs/framework -o $a/stub.zip
aapt2 link -x -o $a/stub.apk --manifest $a/android.xml $a/stub.zip
aapt2 compile --dir src/main/res -o $a/app.zip
awk '/ class /{t=$5} / = 0x/{n=$4;if(t=="style")gsub("_",".",n);sub(";","",$6);print "com.solmax.sparky.android:"t"/"n" = "$6}' \
  src/main/java/com/lanvevel/ble/android/R.java src/main/java/androidx/recyclerview/R.java > $a/ids
pkgs=$(grep -rhao '[a-z0-9_]*/[a-z0-9_/]*/R\$' $t/classes | sort -u | sed 's,/R\$,,;s,/,.,g' | paste -sd:)
aapt2 link -o $t/res.apk -I /usr/share/android-framework-res/framework-res.apk -I $a/stub.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids $a/ids --java $g \
  --custom-package com.lanvevel.ble.android --extra-packages "$pkgs" "${res[@]}" -R $a/app.zip
rm $g/com/lanvevel/ble/android/R.java $g/androidx/recyclerview/R.java
