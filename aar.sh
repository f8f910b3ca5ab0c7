#!/bin/sh
# Run by Maven (generate-sources) right after dependency:copy-dependencies put every AAR in target/aar/.
# AAR classes -> target/classes; src/main/res + every AAR's res/ linked by Debian's aapt2 against API 29's
# framework-res.apk -> target/resources.ap_, R.java for the app and, from each AAR's R.txt, for its package;
# Robolectric's com/android/tools/test_config.properties -> target/test-classes.
set -e
T=target; U=$T/aar-unpacked
rm -rf $U $T/classes $T/res-flat $T/generated-sources/r; mv $T/aar $U   # nothing stale after a version change
mkdir -p $T/classes $T/res-flat $T/generated-sources/r $T/test-classes/com/android/tools
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
LIBS=""
for a in $U/*.aar; do
  d=${a%.aar}; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d $T/classes || [ $? -eq 1 ]; }   # 1 = warning (e.g. empty jar)
  done
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  aapt2 compile --dir "$d/res" -o "$T/res-flat/${d##*/}.zip"
  LIBS="$LIBS -R $T/res-flat/${d##*/}.zip"
done
aapt2 compile --dir src/main/res -o $T/res-flat/app.zip
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml $([ -d src/main/assets ] && echo -A src/main/assets) -0 .tflite \
  --auto-add-overlay $LIBS -R $T/res-flat/app.zip --java $T/generated-sources/r --output-text-symbols $T/R.txt --extra-packages com.elsadex.libs.spa
for d in $U/*/; do   # each AAR's R class: the symbols of its R.txt, with the ids of the linked app
  [ -s "$d/R.txt" ] || continue; p=$(pkg "$d/AndroidManifest.xml"); f=$T/generated-sources/r/$(echo $p | tr . /)/R.java
  mkdir -p "${f%/R.java}"; awk -v p="$p" 'NR==FNR { want[$2" "$3]; next } ($2" "$3) in want { v = $0
    sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); b[$2] = b[$2] "    public static final " $1 " " $3 " = " v ";\n" }
    END { print "package " p ";\npublic final class R {"; for (t in b) print "  public static final class " t " {\n" b[t] "  }"; print "}" }' "$d/R.txt" $T/R.txt > "$f"
done
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$(pkg src/main/AndroidManifest.xml)
EOP
