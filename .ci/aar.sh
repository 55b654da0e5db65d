#!/bin/sh
# Build step run by the pom: unpacks the .aar libraries that maven-dependency-plugin copied into
# $1/aars (and the test-only ones in $1/test-aars), puts their classes into $1/classes (and $1/test-libs), and has aapt write R (the app's and each library's)
# and the resource apk that Robolectric reads, from src/main/res, the libraries' res and $2.
set -e
out=$1
fw=$2
mkdir -p "$out/classes" "$out/generated-sources/r"
res=""
pkgs=""
for a in "$out"/aars/*.aar; do
  d="${a%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    if [ -f "$d/classes.jar" ]; then (cd "$out/classes" && jar xf "$d/classes.jar"); fi
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res="$res -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  pkgs="$pkgs:$p"
done
# test-only libraries (Robolectric's androidx.test): classes into $1/test-libs
mkdir -p "$out/test-libs"
for a in "$out"/test-aars/*.aar; do
  d="${a%.aar}"
  if [ ! -f "$out/aars/$(basename "$a")" ] && [ ! -d "$d" ]; then
    mkdir -p "$d"
    (cd "$d" && jar xf "$a")
    if [ -f "$d/classes.jar" ]; then (cd "$out/test-libs" && jar xf "$d/classes.jar"); fi
  fi
done
rm -rf "$out/classes/META-INF" "$out/test-libs/META-INF"
assets=""
if [ -d src/main/assets ]; then assets="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -J "$out/generated-sources/r" \
  -M src/main/AndroidManifest.xml -S src/main/res $res $assets -I "$fw" -F "$out/resources.ap_"
