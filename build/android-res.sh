#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied every AAR to target/aar/{main,test}/.
#  1. unzips each AAR to target/aar/{main,test}/<name>/ and puts its classes.jar (and libs/*.jar)
#     on the class path by extracting it into target/classes (main AARs) or target/test-classes
#     (test-only AARs): both directories are on every class path Maven builds;
#  2. compiles app + library resources with Debian's aapt into target/resources.ap_ and writes
#     R.java for the app package and for every AAR package (--extra-packages);
#  3. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
# Needs: apt-get install -y aapt android-framework-res
set -euo pipefail
basedir=$1 target=$2 package=$3
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "android-res.sh: needs Debian's aapt and android-framework-res:" \
       "apt-get install -y aapt android-framework-res" >&2; exit 1; }

shopt -s nullglob
res_args=() packages=()
for scope in main test; do
  dest=$target/classes; [ "$scope" = test ] && dest=$target/test-classes
  mkdir -p "$dest"
  for file in "$target"/aar/$scope/*.aar; do
    aar=${file%.aar}/
    rm -rf "$aar" && unzip -qo "$file" -d "$aar"
    # aapt 1 predates the <id name="x"/> shorthand that aapt 2 accepts: spell it as an <item>.
    find "$aar" -path '*/res/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
      unzip -qo "$jar" -d "$dest"
    done
    if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then res_args+=(-S "${aar}res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$aar"AndroidManifest.xml | head -1 | cut -d'"' -f2)")
  done
done
# Framework attributes newer than Debian's framework-res.apk (API 29), e.g. android:lStar (API 31)
# used by androidx.core, make aapt fail. A declare-styleable entry android:X becomes a local attr
# android_X: R keeps the same field name (Styleable_android_X) and, as on an API < 31 device, the
# framework never fills it. Style items that set such an attribute are dropped.
framework_attrs=$(aapt dump resources "$framework" |
  grep -oE 'spec resource 0x[0-9a-f]+ android:attr/[A-Za-z0-9_]+' | sed 's#.*/##' | sort -u)
values=$(find "$target"/aar/*/*/res -path '*/res/values*' -name '*.xml')
missing=$(echo "$values" | xargs grep -hoE 'name="android:[A-Za-z0-9_]+"' | cut -d: -f2 | tr -d '"' |
  sort -u | comm -23 - <(echo "$framework_attrs"))
compat=$target/aar/compat-res
rm -rf "$compat"
if [ -n "$missing" ]; then
  mkdir -p "$compat/values"
  { echo '<resources>'
    for a in $missing; do
      echo "$values" | xargs sed -i -E \
        -e "s#<attr name=\"android:$a\"[^>]*/>#<attr name=\"android_$a\"/>#g" \
        -e "/<item name=\"android:$a\"/d"
      echo "  <attr name=\"android_$a\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>"
    done
    echo '</resources>'; } > "$compat/values/attrs.xml"
  res_args+=(-S "$compat")
  echo "android-res.sh: framework attributes unknown to aapt, made local:" $missing
fi

extra=$(printf '%s\n' "${packages[@]}" | grep -vx "$package" | sort -u | paste -sd: -)

gen=$target/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
assets=(); [ -d "$basedir/src/main/assets" ] && assets=(-A "$basedir/src/main/assets")
# -S order matters: the first directory that defines a resource wins, so the app's res goes first.
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -S "$basedir/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  --extra-packages "$extra" \
  -J "$gen" \
  -F "$target/resources.ap_"
# The app's own R.java is kept in the sources, its ids pinned by res/values/public.xml.
app_r=${package//.//}/R.java
if [ -f "$basedir/src/main/java/$app_r" ]; then rm -f "$gen/$app_r"; fi

props=$target/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$props")"
cat > "$props" <<PROPS
android_merged_manifest=$basedir/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
echo "android-res.sh: $(ls "$target"/aar/main/*.aar | wc -l) main + $(ls "$target"/aar/test/*.aar | wc -l) test AARs," \
     "R for $(echo "$extra" | tr ':' '\n' | wc -l) library packages, $target/resources.ap_"
