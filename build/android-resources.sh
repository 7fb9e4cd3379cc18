#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}, puts their
# classes on the compile and test class paths, links the app's res/ and the AARs' res/ with
# Debian's aapt2 into resources.ap_, writes R.java, and tells Robolectric where they are.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
fw=/usr/share/android-framework-res/framework-res.apk
# nothing to do when the linked resources are newer than every input
if [ -f "$target/resources.ap_" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/pom.xml" "$0" -newer "$target/resources.ap_")" ]; then
  exit 0
fi
work="$target/aar-unpacked"
flat="$target/aapt"
rm -rf "$work" "$flat" "$target/generated-sources/r"
mkdir -p "$work" "$flat" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

packages=()
flats=()
test_manifests=()
for scope in main test; do
  dest="$target/classes"; [ "$scope" = test ] && dest="$target/test-classes"
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # the test copy holds every AAR: unpack there only the test-only ones
    [ "$scope" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
    dir="$work/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    [ "$scope" = test ] && test_manifests+=("$dir/AndroidManifest.xml")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # framework-res.apk is API 29: drop the API 31 attribute that androidx.core declares
      [ -f "$dir/res/values/values.xml" ] && sed -i '/android:lStar/d' "$dir/res/values/values.xml"
      aapt2 compile --dir "$dir/res" -o "$flat/$(basename "$dir").zip"
      flats+=("$flat/$(basename "$dir").zip")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# the tests' manifest: the app's, plus the activities the test AARs declare (e.g. ui-test-manifest's
# ComponentActivity for createComposeRule); there is no manifest merger here
python3 - "$base/src/main/AndroidManifest.xml" "$target/test-manifest.xml" "${test_manifests[@]}" <<'PY'
import re, sys
app = open(sys.argv[1]).read()
extra = "".join("\n        " + m.group(0) for f in sys.argv[3:]
                for m in re.finditer(r"<activity\b[^>]*?/>|<activity\b.*?</activity>", open(f).read(), re.S))
open(sys.argv[2], "w").write(app.replace("</application>", extra.strip(" ") + "\n    </application>", 1))
PY

aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/resources.ap_" -I "$fw" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay --extra-packages "$extra" --java "$target/generated-sources/r" \
  "${flats[@]}" -R "$flat/app.zip"
aapt2 link -o "$target/resources-test.ap_" -I "$fw" --manifest "$target/test-manifest.xml" \
  --auto-add-overlay "${flats[@]}" -R "$flat/app.zip"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources-test.ap_
android_merged_manifest=$target/test-manifest.xml
android_custom_package=com.bravetra.tv
EOF
