#!/usr/bin/env bash
# Build step (generate-sources): Maven puts no AAR on a class path, so the classes of every AAR that
# maven-dependency-plugin copied to target/aar are unpacked into target/classes; then Debian's aapt2
# links the app's resources with the support library's, giving R (target/generated-sources/r) and
# the resource apk that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar-x" "$t/android" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/android" "$t/classes" "$t/generated-sources/r"

for aar in "$t"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$t/aar-x/$name"
	if [ -f "$t/aar-x/$name/classes.jar" ]; then
		unzip -q -o "$t/aar-x/$name/classes.jar" -d "$t/classes"
	fi
done

overlays=()
for lib in support-compat coordinatorlayout appcompat-v7; do
	aapt2 compile --dir "$t"/aar-x/com.android.support.$lib-*/res -o "$t/android/$lib.zip"
	overlays+=(-R "$t/android/$lib.zip")
done
aapt2 compile --dir src/main/res -o "$t/android/app.zip"

aapt2 link -o "$t/android/resources.apk" -I "$framework" \
	--manifest src/main/AndroidManifest.xml --auto-add-overlay \
	--java "$t/generated-sources/r" \
	--extra-packages cn.com.garrolix.xrm:cn.com.garrolix.corelib:android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
	"${overlays[@]}" -R "$t/android/app.zip" -A src/main/assets
# aapt2 writes Manifest.java for the permission the manifest declares; the sources already hold it.
rm -f "$t/generated-sources/r/cn/com/velnefen/icrm/Manifest.java"
