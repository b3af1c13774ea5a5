#!/bin/sh
# Run by Maven in generate-sources (see pom.xml), from the project's root, with the JDK's home as $1.
# Unpacks the support library's AARs that maven-dependency-plugin copied into target/aar, makes R and
# the linked resources (target/resources.ap_) with Debian's aapt, writes the test_config.properties
# that Robolectric reads, and compiles the native engine's stand-in in stubs/ with gcc.
set -e
T=target
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native
RES=""
PKGS=""
for scope in compile test; do
    out=$T/classes
    if [ $scope = test ]; then out=$T/test-classes; fi
    for aar in $T/aar/$scope/*.aar; do
        [ -f "$aar" ] || continue
        d=$T/aar-x/$(basename "$aar" .aar)
        mkdir -p "$d"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
        done
        if [ $scope = compile ]; then
            if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then RES="$RES -S $d/res"; fi
            PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
        fi
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "${PKGS#:}" -F $T/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalmeto.browser\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/jalmeto_disk.c -o $T/native/libjalmeto_disk.so
