#!/bin/sh
# Unpacks the Android libraries (AARs) that Maven copied into BUILD/aar-files and runs Debian's aapt
# on the app's and the libraries' resources: R classes in BUILD/generated-sources/r, the resource
# package BUILD/resources.ap_, and the test_config.properties through which Robolectric finds them.
# Usage: sh prepare.sh BUILD
set -e
cd "$(dirname "$0")"
mkdir -p "$1"
B=$(cd "$1" && pwd)
rm -rf "$B/aar" "$B/generated-sources/r"
mkdir -p "$B/aar" "$B/classes" "$B/test-classes/com/android/tools" "$B/generated-sources/r"
RES=""
PKGS=""
for a in "$B"/aar-files/*.aar; do
	d="$B/aar/$(basename "$a" .aar)"
	unzip -qo "$a" -d "$d"
	case "$(basename "$a")" in
		androidx.test.*) out="$B/test-classes" ;;
		*) out="$B/classes" ;;
	esac
	[ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
	if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
		RES="$RES -S $d/res"
		PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -A src/main/assets \
	-I /usr/share/android-framework-res/framework-res.apk -J "$B/generated-sources/r" \
	--extra-packages "${PKGS#:}" -F "$B/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=vn.m1s.mkid\n' \
	"$PWD/src/main/AndroidManifest.xml" "$B/resources.ap_" > "$B/test-classes/com/android/tools/test_config.properties"
