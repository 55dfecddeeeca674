#!/bin/bash
# Does what Gradle's Android plugin would before javac: unpacks the AARs that Maven copied (their
# classes join target/classes), compiles the app's res with Capacitor's and every AAR's in one aapt
# run that also writes each library's R, and merges the assets. It also makes the portal stand-in's
# self-signed certificate, which the tests trust.
set -e
cd "$(dirname "$0")"
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/r $T/assets
mkdir -p $T/aar $T/classes $T/r $T/assets
res=(-S src/main/res -S $CAP/res) packages=com.getcapacitor.android
for aar in $T/aars/*.aar; do
  dir=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d $T/classes
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
# aapt v1 knows neither <id name> nor android:lStar, which is newer than its framework.
find $T/aar -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"/d' {} +
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $packages -J $T/r -A $T/assets -F $T/resources.apk
# The app's own R is src/main/java's, its ids pinned by res/values/public.xml.
rm $T/r/com/evsania/accountantdriver/R.java
[ -f $T/portal.p12 ] || keytool -genkeypair -alias portal -keyalg RSA -dname CN=portal.example -ext san=dns:portal.example \
  -validity 3650 -storetype PKCS12 -keystore $T/portal.p12 -storepass portal-stub
