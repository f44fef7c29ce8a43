#!/bin/sh
# Build step run by Maven in generate-sources: unzips the AARs that Maven copied into target/aar,
# puts their classes on the class path (target/classes), runs aapt once over the app's resources,
# the stand-ins' (stubs/res) and every AAR's, and builds the JNI stand-ins in
# stubs/native/<library>/ into target/native.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/native
RES=""
PKGS="com.pelvitec.asimov:com.pelvitec.proxy:com.pelvitec.util:it.gmariotti.cardslib.library"
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -q -o "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qq -o "$d/classes.jar" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1 || true; fi
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  case ":$PKGS:" in *":$p:"*) ;; *) PKGS="$PKGS:$p" ;; esac
done
ASSETS=""
if [ -d src/main/assets ]; then ASSETS="-A src/main/assets"; fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res -S stubs/res $RES $ASSETS -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$PKGS"
JH=${JDK_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
for d in stubs/native/*/; do
  [ -d "$d" ] || continue
  ls "$d"*.c >/dev/null 2>&1 || continue
  gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" "$d"*.c -o $T/native/lib$(basename "$d").so
done
