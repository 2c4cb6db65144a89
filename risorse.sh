#!/usr/bin/env bash
# Passo di build: estrae le classi e le risorse degli AAR, impacchetta manifest, risorse e asset con
# aapt per Robolectric e genera le classi R delle librerie.
set -euo pipefail
cd "$(dirname "$0")"
T=target
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/gen $T/assets
mkdir -p $T/aar-x $T/gen $T/assets $T/classes $T/test-classes/com/android/tools
risorse=() pacchetti=com.getcapacitor.android
for aar in $T/aar/*.aar $T/aar-test/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  dest=$T/classes
  [[ $aar == $T/aar-test/* ]] && dest=$T/test-classes
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $dest
  done
  if [[ $dest == $T/classes && -d $d/res ]]; then
    # aapt 1 non conosce la forma breve <id name="x"/>.
    find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    risorse+=(-S "$d/res")
    pacchetti+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
cp -r $CAP/assets/. $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S $CAP/res "${risorse[@]}" -A $T/assets -J $T/gen \
  --extra-packages "$pacchetti" -F $T/risorse.apk
# La R dell'app e' quella del repository.
rm $T/gen/it/welsarex/pesca/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<FINE
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/risorse.apk
android_custom_package=it.welsarex.pesca
FINE
