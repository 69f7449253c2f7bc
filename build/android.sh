#!/usr/bin/env bash
# Does what the Android Gradle plugin would: unpacks the AARs that Maven copied to target/aars (their
# classes onto the class path), then links the app's, Capacitor's and every AAR's resources with
# Debian's aapt into target/android/app.apk, the resource apk that Robolectric loads, and writes
# their R classes. Run by Maven (pom.xml, generate-sources) from the project's root.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/android" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/android/test-config/com/android/tools" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

res=(-S src/main/res -S "$CAPACITOR/res")
packages=(com.getcapacitor.android)
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -qo "$aar" -d "$dir"
  # androidx.test's monitor is for the tests alone.
  classes="$T/classes"; [[ $name == monitor-* ]] && classes="$T/test-classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$classes"
  done
  if [[ -d $dir/res ]]; then
    # aapt1 does not read aapt2's short form of an id.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [[ -s $dir/R.txt ]]; then
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# androidx.core uses android:lStar (API 31), which the API-29 framework lacks: a small extra "android"
# package declares it under its real id.
lstar="$T/android/lstar"
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/attrs.xml" <<'EOF'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$FRAMEWORK" -F "$lstar.apk"

assets=()
[[ -d src/main/assets ]] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I "$FRAMEWORK" -I "$lstar.apk" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/generated-sources/r" -F "$T/android/app.apk" 2> >(grep -v 'entry index(1607)' >&2)
# The app's own R.java is checked in; res/values/public.xml keeps its ids.
rm -f "$T/generated-sources/r/com/zenrilia/app/R.java"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(pwd)/$T/android/app.apk" "$(pwd)/src/main/AndroidManifest.xml" \
  > "$T/android/test-config/com/android/tools/test_config.properties"
