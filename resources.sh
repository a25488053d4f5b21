#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars (classes into target/classes, androidx.test:monitor's into target/test-classes), makes
# their resources readable for Debian's aapt 1, merges the assets and links the app's resources with
# Capacitor's and the AARs' into target/app.apk, writing the libraries' R classes. The app's own R.java
# is committed and its ids are pinned by res/values/public.xml.
set -euo pipefail
cap=$1
t=target
mkdir -p $t/aar $t/classes $t/test-classes $t/assets $t/generated-sources/r
for a in $t/aars/*.aar; do
  n=$(basename "$a" .aar)
  rm -rf "$t/aar/$n"
  unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$t/aar/$n" >/dev/null 2>&1 || [ $? = 11 ]
  out=$t/classes; case $n in monitor-*) out=$t/test-classes;; esac
  [ ! -f "$t/aar/$n/classes.jar" ] || unzip -qo "$t/aar/$n/classes.jar" -x 'META-INF/*' -d "$out" >/dev/null 2>&1 || [ $? = 11 ]
done
# aapt 1 knows neither the short id form nor attributes newer than its framework (API 29).
sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"\/>/d' \
  $t/aar/*/res/values*/*.xml
cp src/main/assets/* "$cap"/assets/* $t/assets/
res=(-S src/main/res -S "$cap/res")
for d in $t/aar/*/res; do res+=(-S "$d"); done
pkgs=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/*/AndroidManifest.xml | sort -u | tr '\n' ':')
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs}com.getcapacitor.android" -J $t/generated-sources/r -F $t/app.apk
rm -f $t/generated-sources/r/ru/melmevia/app/R.java
