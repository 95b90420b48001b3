#!/usr/bin/env bash
# The Android plugin's part of the build, for Maven: unpacks the AARs, puts their classes on the
# class path, compiles the resources with aapt (R and target/resources.ap_) and makes the stand-in
# server's certificate.
set -euo pipefail
root=$(pwd)
target=target
for scope in main test; do
  classes=$target/classes; [[ $scope == test ]] && classes=$target/test-classes
  mkdir -p "$classes"
  for aar in "$target"/aar/$scope/*.aar; do
    [[ -e $aar ]] || continue
    dir=${aar%.aar}
    if [[ ! -d $dir ]]; then
      mkdir -p "$dir" && (cd "$dir" && jar xf "../$(basename "$aar")")
    fi
    if [[ -f $dir/classes.jar ]]; then (cd "$classes" && jar xf "$root/$dir/classes.jar"); fi
  done
done

res=(-S src/main/res)
for dir in "$target"/aar/main/*/res; do res+=(-S "$dir"); done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages android.support.v7.appcompat:com.google.android.gms.base:com.google.android.gms.common:com.google.android.gms.maps:uk.co.chrisjenx.calligraphy

if [[ ! -f $target/stub.p12 ]]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$target/stub.p12" -storepass changeit -keypass changeit \
    -dname "CN=www.airport.example" -ext "SAN=dns:www.airport.example,dns:tracking.example" >/dev/null 2>&1
fi
