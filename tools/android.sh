#!/bin/sh
# Build step run by Maven (generate-sources): puts the classes of the AARs that dependency:copy left in
# target/aars on the class path, packages the app's resources with Debian's aapt into target/app.ap_,
# compiles the libraries' R classes and writes the test_config.properties through which Robolectric
# finds the manifest and the resource table.
set -e
T=$(pwd)/target; X=$T/aar; G=$T/r-gen
rm -rf "$G"; mkdir -p "$G" "$T/classes/com/android/tools" "$T/assets"
if [ ! -d "$X" ]; then
  for f in "$T"/aars/*.aar; do
    d=$X/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  done
  # aapt 29 knows no android:lStar and no <id name=""/> shorthand.
  find "$X" -path '*/res/values*' -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
fi
RES=""; PKGS=""
for d in "$X"/*; do
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  [ -s "$d/R.txt" ] && PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
# Nor manifest attributes newer than API 29.
sed -e 's/ android:\(dataExtractionRules\|foregroundServiceType\)="[^"]*"//g' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M "$T/AndroidManifest.xml" -S src/main/res $RES -F "$T/app.ap_" -J "$G" --extra-packages "${PKGS#:}"
rm -rf "$G/ru/dratalia/vpn/tv"
javac -nowarn -d "$T/classes" $(find "$G" -name R.java)
cat > "$T/classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$T/assets
android_custom_package=ru.dratalia.vpn.tv
P
# The VPN core's stand-in library, for the tests and the start command.
JH=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$T/native"
gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o "$T/native/libvulpinecore.so" stubs/vpncore/vpncore.c
