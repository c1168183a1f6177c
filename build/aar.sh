#!/bin/bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar. Unpacks each AAR's
# classes.jar into target/aar-classes (androidx.test ones, Robolectric's, into
# target/aar-classes-test), then compiles src/main/res with the AARs' res/ using Debian's aapt:
# R.java into target/r for the app, for com.fenvevo.merchant and for each library with
# resources, and target/resources.ap_, the resource package that Robolectric reads.
set -e
cd target
rm -rf aar-classes aar-classes-test r && mkdir -p aar-classes aar-classes-test r
res=() packages=com.fenvevo.merchant
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "../${aar#aar/}")
  classes=aar-classes
  case $aar in aar/androidx.test.*) classes=aar-classes-test ;; esac
  [ -f "$dir/classes.jar" ] && (cd $classes && jar xf "../$dir/classes.jar")
  if [ $classes = aar-classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J r -F resources.ap_
