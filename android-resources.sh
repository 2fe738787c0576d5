#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AAR libraries that maven-dependency-plugin copied to
# target/libs, puts their classes into target/classes, builds the app's and the libraries'
# resources with Debian's aapt (R classes into target/generated-sources/r, resources.ap_) and
# writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

for aar in "$T"/libs/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] && continue
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
  done
  # Debian's aapt reads framework-res of API 29: it knows no <id> element and no android:lStar.
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
  fi
done

# aapt merges no library manifests: Firebase finds its components through these meta-data. API 29's
# framework-res has no android:dataExtractionRules (API 31), so aapt gets the manifest without it.
registrars=$(grep -ho 'com\.google\.firebase\.components:[A-Za-z0-9_.$]*' "$T"/libs/*/AndroidManifest.xml | sort -u |
  sed 's#.*#<meta-data android:name="&" android:value="com.google.firebase.components.ComponentRegistrar"/>#')
python3 - "$T" "$registrars" <<'EOF'
import re, sys
text = open("src/main/AndroidManifest.xml").read().replace("${applicationId}", "com.meltetro.mobile")
text = re.sub(r'\s*android:dataExtractionRules="[^"]*"', "", text)
open(sys.argv[1] + "/AndroidManifest.xml", "w").write(text.replace("<!-- firebase components -->", sys.argv[2]))
EOF

packages=$(for d in "$T"/libs/*/; do
  [ -s "$d/R.txt" ] && grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2
done | sort -u | paste -sd:)
res=()
for d in "$T"/libs/*/res; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" -A src/main/assets \
  --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The committed R.java, pinned by res/values/public.xml, stays the app's R.
rm "$T/generated-sources/r/com/meltetro/mobile/R.java"
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's#(public static final int ColorStateListItem_lStar = ([0-9]+);)#\1 public static final int ColorStateListItem_android_lStar = \2;#' {} +

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.meltetro.mobile
EOF
