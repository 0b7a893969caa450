#!/bin/bash
# Puts the AARs' classes on javac's and surefire's classpath, then has aapt make the
# R classes and the resource apk that Robolectric loads.
set -e
out=$1
base=$(cd "$(dirname "$0")" && pwd)
aars=$out/aars
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=()
packages=com.rentevio.remote:com.rentevio.drawing
for scope in compile test; do
  dest=$out/classes
  [ $scope = test ] && dest=$out/test-classes
  for aar in "$aars"/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
      done
    fi
    if [ $scope = compile ]; then
      [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        case ":$packages:" in *":$pkg:"*) ;; *) packages=$packages:$pkg ;; esac
      fi
    fi
  done
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --min-sdk-version 21 --target-sdk-version 30 --extra-packages "$packages" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
