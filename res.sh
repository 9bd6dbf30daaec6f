#!/bin/sh
# Unpacks the AAR dependencies, links all resources with aapt into R classes and a resource APK,
# and builds the triangulation library libstmorphlib3 for this machine.
set -e
T=target
mkdir -p $T/generated-sources/r $T/classes $T/aar
for f in $T/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  rm -rf "$T/aar/$n"; mkdir -p "$T/aar/$n"; unzip -qo "$f" -d "$T/aar/$n"
  if [ -f "$T/aar/$n/classes.jar" ]; then (cd $T/classes && unzip -qo "../aar/$n/classes.jar" -x 'META-INF/*'); fi
done
# this aapt reads <item type="id"> but not the <id> shorthand of newer libraries
sed -i 's/<id name=/<item type="id" name=/' $T/aar/*/res/values/values.xml 2>/dev/null || true
S=""; P=""
for d in $T/aar/*; do
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m -J $T/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res $S -A src/main/assets -0 "" \
  --auto-add-overlay --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p $T/native && gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" -o $T/native/libstmorphlib3.so src/main/jni/stmorphlib3.c
