#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): puts the AARs' classes on the class path and makes,
# with Debian's aapt, the R classes, the resource apk and Robolectric's test config.
# Usage: android-res.sh <target dir> <framework-res.apk>
set -euo pipefail
T=$1
FW=$2
APP=com.valraren.aumobilevtc
# The project's own R packages besides the manifest's.
OWN="com.alterio.lovedance.commonlibrary com.valraren.splay"

LIBS=$T/aar-libs
if [ ! -f "$LIBS/.done" ] || [ -n "$(find "$T/aars" -newer "$LIBS/.done" -name '*.aar')" ]; then
  rm -rf "$LIBS" && mkdir -p "$LIBS" "$T/classes" "$T/test-aar-classes"
  for aar in "$T"/aars/*.aar; do
    d=$LIBS/$(basename "$aar" .aar)
    unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    out=$T/classes
    case $(basename "$aar") in monitor-*) out=$T/test-aar-classes ;; esac
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && { unzip -qqo "$j" -x "META-INF/*" -d "$out" || [ $? = 11 ]; }
    done
    if [ -d "$d/res" ]; then
      # aapt 1 reads older resource XML: rewrite the three forms it refuses (on these copies).
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
        -e 's|(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"|\1|g' \
        -e 's|<attr format="[^"]*"[[:space:]]+(name="android:)|<attr \1|g' {} +
      find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    fi
  done
  touch "$LIBS/.done"
fi

RES_ARGS=()
PACKAGES=$OWN
for d in "$LIBS"/*/; do
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2 || true)
  [ -n "$p" ] && [ "$p" != "$APP" ] && PACKAGES="$PACKAGES $p"
done

GEN=$T/generated-sources/r
rm -rf "$GEN" && mkdir -p "$GEN"
ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" "${ASSETS[@]}" -I "$FW" -J "$GEN" -F "$T/resources.ap_" \
  2> >(grep -v 'nothing matches overlay' >&2)

# One full R for the app; every other package's R is a set of empty subclasses of its nested classes.
APP_R=$GEN/${APP//.//}/R.java
sed -i 's/public static final class/public static class/' "$APP_R"
NESTED=$(grep -o 'public static class [a-z_]*' "$APP_R" | awk '{print $4}')
for p in $(echo "$PACKAGES" | tr ' ' '\n' | sort -u); do
  dir=$GEN/${p//.//}
  mkdir -p "$dir"
  {
    echo "package $p;"
    echo "public final class R {"
    for n in $NESTED; do echo "  public static final class $n extends $APP.R.$n {}"; done
    echo "}"
  } > "$dir/R.java"
done

mkdir -p "$T/classes/com/android/tools"
cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$APP
EOF
