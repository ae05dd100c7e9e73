#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the AndroidX/Material AARs' classes on the
# class path, compiles and links all resources with Debian's aapt2 into target/resources.ap_,
# generates the libraries' R classes, and writes Robolectric's test_config.properties.
# The app's own R.java stays in src/main/java; its ids are kept through --stable-ids.
set -euo pipefail
cd "$(dirname "$0")/../.."
T=target; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/res $T/generated-sources/r
libs=(); pkgs=()
for f in $T/aar/*.aar; do
  name=$(basename "$f" .aar); d=$T/aar/$name
  [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "../$name.aar")
  if [ -f "$d/classes.jar" ]; then
    case "$name" in monitor-*|espresso-*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    (cd "$out" && jar xf "../aar/$name/classes.jar" && rm -rf META-INF)
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f $T/res/$name.zip ] || aapt2 compile --dir "$d/res" -o $T/res/$name.zip
    libs+=(-R $T/res/$name.zip)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $T/res/app.zip
# R.java's fields as aapt2 stable ids ("com.normetix.app:color/accent = 0x7f050019").
awk '/static final class/ { type = $5 }
     /public static int/ { n = $4; v = $6; sub(/;/, "", v); if (type == "style") gsub(/_/, ".", n);
                           printf "com.normetix.app:%s/%s = 0x%08x\n", type, n, v }' \
  src/main/java/com/normetix/app/R.java > $T/stable-ids.txt
aapt2 link -o $T/resources.ap_ -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay \
  --java $T/generated-sources/r --non-final-ids --stable-ids $T/stable-ids.txt \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${libs[@]}" $T/res/app.zip
rm -f $T/generated-sources/r/com/normetix/app/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.normetix.app
PROPS
