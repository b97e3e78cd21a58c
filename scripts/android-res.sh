#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources) after dependency:copy-dependencies put every AAR in target/aars.
#  1. each AAR's classes.jar (+ libs/*.jar) is unzipped into target/classes, so javac, kotlinc and surefire see it;
#  2. aapt2 compiles every res dir (AARs, Capacitor, app) and links them: target/resources.ap_, R.java for the app and
#     Capacitor, and (gen_r.py) an R class for every AAR package with an R.txt (AAR classes.jar files hold no R);
#     The R classes that src/main/java gives (the app's, coordinatorlayout's, ...) are not generated again: their ids
#     are kept in the linked table through aapt2 --stable-ids (scripts/stable_ids.py);
#  3. writes target/AndroidManifest.xml (app manifest + Firebase registrars) and
#     com/android/tools/test_config.properties, which points Robolectric at manifest, resources and assets.
# usage: android-res.sh BASEDIR FRAMEWORK_JAR CAPACITOR_SRC_MAIN BUILD_DIR
set -euo pipefail
B=$1 FW=$2 CAP=$3 T=$4
rm -rf "$T/aar" "$T/flat" "$T/assets" "$T/generated-sources/r" "$T/r-link"
mkdir -p "$T/aar" "$T/flat" "$T/assets" "$T/generated-sources/r" "$T/r-link" "$T/classes" "$T/test-classes/com/android/tools"
for a in "$T"/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" classes.jar 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$d" 2>/dev/null || [ $? -eq 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
done
# two AARs with the same class (e.g. an old -ktx next to its newer base artifact) would overwrite each other silently
dup=$(for j in "$T"/aar/*/classes.jar; do unzip -Z1 "$j" '*.class' 2>/dev/null || true; done | sort | uniq -d | head -3)
[ -z "$dup" ] || { echo "android-res: class in two AARs: $dup" >&2; exit 1; }
# compile: one flat zip per res dir, in parallel; <macro> first inlined (aapt2 2.19 predates it)
python3 "$B/scripts/inline_macros.py" "$T"/aar/*/res
ls -d "$T"/aar/*/res | xargs -P 8 -I{} sh -c 'aapt2 compile --dir "{}" -o "'"$T"'/flat/$(basename $(dirname "{}")).zip"'
aapt2 compile --dir "$CAP/res" -o "$T/capacitor.zip"
aapt2 compile --dir "$B/src/main/res" -o "$T/app.zip"
cp -r "$CAP/assets/." "$B/src/main/assets/." "$T/assets/"     # merged assets (Capacitor's native-bridge.js + app's)
# manifest: Gradle's merger would add every library's components; we add only the meta-data through which Firebase
# finds its component registrars (FirebaseApp.initializeApp -> ComponentDiscoveryService), else getInstance() is null
REG=$(cat "$T"/aar/*/AndroidManifest.xml | tr -s ' \n' ' ' | grep -o '<meta-data [^>]*firebase.components:[^>]*>' | sort -u | tr -d '\n')
sed "s|</application>|<service android:name=\"com.google.firebase.components.ComponentDiscoveryService\" android:exported=\"false\">$REG</service></application>|" \
  "$B/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
# link. -I: the android-all-14 jar's resources.arsc (API 34). Debian's framework-res.apk (API 29) lacks attributes
# that modern AARs use (android:lStar, ...); the android-all-15 table uses compact entries aapt2 2.19 cannot read.
R=(); for z in "$T"/flat/*.zip "$T/capacitor.zip" "$T/app.zip"; do R+=(-R "$z"); done   # later -R overrides earlier
GIVEN=$(grep -rl '^public final class R ' "$B/src/main/java")
python3 "$B/scripts/stable_ids.py" com.ixritix.cbo.ad $GIVEN > "$T/stable-ids.txt"
aapt2 link -I "$FW" --manifest "$T/AndroidManifest.xml" --auto-add-overlay -A "$T/assets" "${R[@]}" \
  --stable-ids "$T/stable-ids.txt" -o "$T/resources.ap_" --java "$T/r-link" --extra-packages com.getcapacitor.android:com.ralderel.sdk.core:com.ralderel.sdk.module.mobilecobrowsing \
  --output-text-symbols "$T/R.txt" 2>&1 | grep -v "Unknown chunk type" >&2 || true
[ -f "$T/resources.ap_" ] || { echo "aapt2 link failed" >&2; exit 1; }
cp -r "$T/r-link/com/getcapacitor" "$T/r-link/com/ralderel" "$T/generated-sources/r/"    # the app's own R is given
SKIP=$(for f in $GIVEN; do sed -n 's/^package \(.*\);/\1/p' "$f"; done | tr '\n' ,)
python3 "$B/scripts/gen_r.py" "$T/R.txt" "$T/generated-sources/r" "$SKIP" $(for d in "$T"/aar/*; do [ -s "$d/R.txt" ] && echo "$d"; done)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.ixritix.cbo.ad
PROPS
