#!/usr/bin/env bash
# Turns the copied Android libraries into what Maven and Robolectric can use:
#   target/libs.jar          the classes of every AAR (classes.jar and libs/*.jar) and plain jar in target/deps
#   target/generated/r       R.java for the app and each library package (Debian's aapt), BuildConfig,
#                            the view-binding classes (viewbinding.py)
#   target/resources.ap_     the resource apk
#   target/test-config/...   com/android/tools/test_config.properties for Robolectric
# Usage: prepare.sh <libs target dir> <app src/main dir>
set -euo pipefail
out=$(cd "$1" && pwd); main=$(cd "$2" && pwd)
deps="$out/deps"; aars="$out/aars"; classes="$out/classes"; gen="$out/generated/r"
rm -rf "$aars" "$classes" "$gen"; mkdir -p "$aars" "$classes" "$gen" "$out/test-config/com/android/tools"

res_args=(); packages=(com.welbera.recording)
for f in "$deps"/*; do
  name=$(basename "$f")
  case "$name" in
    *.aar)
      d="$aars/${name%.aar}"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$classes" && jar xf "$j"); done
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        # aapt v1 reads <id name="x"/> only as <item type="id" name="x"/>
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$d/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi ;;
    *.jar) (cd "$classes" && jar xf "$f") ;;
  esac
done
rm -rf "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA "$classes"/META-INF/*.DSA "$classes"/module-info.class "$classes"/META-INF/versions
jar cf "$out/libs.jar" -C "$classes" .

app_res=(); [ -d "$main/res" ] && app_res=(-S "$main/res")
assets=(); [ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" -M "$main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"

# View-binding classes from res/layout, as Android's build generates them
python3 "$(dirname "$0")/viewbinding.py" "$main/res" "$gen"

mkdir -p "$gen/com/welbera/recording"
printf 'package com.welbera.recording;\n\npublic final class BuildConfig {\n    public static final boolean DEBUG = true;\n}\n' \
  > "$gen/com/welbera/recording/BuildConfig.java"

cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.boxmasterqd.qd
PROPS
