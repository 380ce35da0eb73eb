#!/bin/sh
# Run by Maven at generate-sources: unpacks each AAR's classes into target/classes and compiles the
# resources with Debian's aapt into target/resources.ap_, generating R of the app and of each library.
set -e
cd target
rm -rf aar gen
mkdir -p aar gen classes
res= pkgs=
for f in aars/*.aar; do
    d=aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
    if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
        res="$res -S $d/res"
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
    fi
done
# Debian's aapt knows neither this API 31 attribute nor the <id> tag.
sed -i '/<attr name="android:lStar"\/>/d; s/<id name=/<item type="id" name=/' aar/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ --extra-packages "${pkgs#:}"
