#!/bin/bash
# Build step of pom.xml: unpacks the AndroidX artifacts that Maven copied to target/aar, puts their
# classes into target/classes and has aapt write the R classes (app and AARs) to target/r.
set -e
cd "$(dirname "$0")/target"
res=; pkgs=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x META-INF/MANIFEST.MF -d classes
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 lacks android:lStar and the short <id/> form
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e '/android:lStar/d' -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res="$res -S $dir/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
  fi
done
for jar in aar/*.jar; do unzip -qo "$jar" -x META-INF/MANIFEST.MF -d classes; done
mkdir -p r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -J r -F resources.ap_
