#!/bin/sh
# Called by Maven (antrun, generate-sources) with the path of each AAR the build depends on:
# unpacks their classes into target/classes, links the app's and the AARs' resources with aapt into
# target/resources.ap_ and compiles the libraries' R classes (com.app.tribe.R is committed).
set -e
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes
res=""
packages=""
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # aapt 1 knows no <id> tag.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $dir/res"
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -s "$dir/R.txt" ] && [ "$package" != androidx.viewpager ]; then
    packages="$packages${packages:+:}$package"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets $res \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/r \
  --extra-packages "$packages"
find target/r -name R.java ! -path '*/com/app/tribe/*' > target/r/sources
javac -nowarn -d target/classes @target/r/sources
