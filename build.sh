#!/bin/sh
# Called by Maven: installs Capacitor from npm, unpacks the AARs' classes onto the class paths
# and links every resource with Debian's aapt into target/app.apk, which Robolectric reads.
set -e
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
rm -rf $t/aars $t/assets $t/gen
mkdir -p $t/aars $t/assets $t/classes $t/test-classes/com/android/tools $t/gen
res="-S src/main/res -S $cap/res"
pk=com.getcapacitor.android
for a in $t/aar/*/*.aar; do
  d=$t/aars/$(basename $a .aar)
  unzip -qo $a -d $d
  out=$t/classes
  case $a in */test/*) out=$t/test-classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $out; done
  [ $out = $t/classes ] || continue
  if [ -d $d/res ]; then
    # Debian's aapt rejects <id name="x"/> in values files.
    sed -i 's/<id /<item type="id" /g' $d/res/values/values.xml 2>/dev/null || true
    res="$res -S $d/res"
  fi
  [ ! -s $d/R.txt ] || pk=$pk:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res -A $t/assets \
  -m -J $t/gen --extra-packages $pk -F $t/app.apk
# src/main/java/io/callenex/pos/R.java is the app's R.
rm $t/gen/io/callenex/pos/R.java
echo "android_resource_apk=$PWD/$t/app.apk" > $t/test-classes/com/android/tools/test_config.properties
