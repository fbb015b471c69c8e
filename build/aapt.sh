#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar: their classes go into target/classes, and Debian's
# aapt compiles their resources with the app's into target/app.ap_ and writes their R classes to
# target/gen. The committed R.java stays the app's R. Run from target/, given framework-res.apk.
set -e
rm -rf aar-x gen && mkdir -p aar-x gen classes
pkgs= res=
for a in aar/*.aar; do
  n=$(basename $a .aar); unzip -qo $a -d aar-x/$n
  [ $n = monitor ] && continue
  [ -f aar-x/$n/classes.jar ] && unzip -qo aar-x/$n/classes.jar -d classes -x 'META-INF/*'
  [ -d aar-x/$n/res ] || continue
  sed -i 's/<id name=/<item type="id" name=/' aar-x/$n/res/values*/*.xml 2>/dev/null || true
  res="$res -S aar-x/$n/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar-x/$n/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I "$1" -F app.ap_ -J gen --extra-packages ${pkgs#:}
rm gen/com/example/smarthomesecurity/R.java
