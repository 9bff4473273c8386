#!/usr/bin/env bash
# Étape generate-sources de pom.xml : Capacitor depuis npm, classes et res des AAR
# (copiés dans target/aar par le plugin dependency), puis aapt : les R des
# bibliothèques et target/appli.ap_, le paquet de ressources que lit Robolectric.
set -euo pipefail
npm ci --silent
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
mkdir -p $t/classes $t/generated-sources/r $t/aapt/res/values

sources=(-S src/main/res -S $cap/res)
paquets=
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null
    if [ -n "$(find "$d/res" -type f 2>/dev/null)" ]; then
        # aapt v1 refuse la forme courte <id name=".."/>
        find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        sources+=(-S "$d/res")
        paquets+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done

# aapt (API 29) ne connaît pas specialUse : une copie du manifeste le donne par référence.
sed 's/foregroundServiceType="specialUse"/foregroundServiceType="@integer\/type_special_use"/' \
    src/main/AndroidManifest.xml > $t/aapt/AndroidManifest.xml
echo '<resources><integer name="type_special_use">0x40000000</integer></resources>' \
    > $t/aapt/res/values/aapt.xml

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M $t/aapt/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S $t/aapt/res "${sources[@]}" -A $cap/assets \
    --custom-package com.getcapacitor.android --extra-packages "${paquets#:}" \
    -J $t/generated-sources/r -F $t/appli.ap_
