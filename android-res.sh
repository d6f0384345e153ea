#!/bin/bash
# Unpacks the AAR dependencies that Maven copied to target/aar: their classes go to target/classes,
# and Debian's aapt compiles their resources with the app's into target/resources.ap_ and the
# libraries' R classes into target/generated-sources/r (the app's own R.java is the checked-in one).
set -e
T=target; A=$T/aar; L=$T/libres; G=$T/generated-sources/r
rm -rf $L $G; mkdir -p $L $G $T/classes
S=(); P=()
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && { unzip -qo $d/classes.jar -x META-INF/MANIFEST.MF -d $T/classes || [ $? = 11 ]; }
  if [ -n "$(ls -A $d/res 2>/dev/null)" ]; then
    n=$(basename $d); cp -r $d/res $L/$n; S+=(-S $L/$n)
    P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
  fi
done
# aapt 1 knows neither the <id> tag nor API 31's android:lStar
find $L -path '*/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
# Debian's framework-res predates API 31's android:dataExtractionRules
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml -S src/main/res "${S[@]}" \
  --extra-packages $(IFS=:; echo "${P[*]}") -I /usr/share/android-framework-res/framework-res.apk \
  -J $G -F $T/resources.ap_
rm $G/com/example/mapnavigation/R.java
