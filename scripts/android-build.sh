#!/usr/bin/env bash
# The Android part of the Maven build (run by exec-maven-plugin in generate-sources, from the project root):
# puts the AARs' classes on the class path, links the resources with aapt2 keeping the ids of the committed
# R.java, writes the R classes of the libraries and the test config that Robolectric reads.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
out=target/android
rm -rf "$out"; mkdir -p "$out/aar" "$out/res" "$out/rsrc" target/classes target/test-classes/com/android/tools
libs=(); : > "$out/libs.txt"
for aar in $(tr ':' ' ' < target/aars.txt); do
  d="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d target/classes; fi  # META-INF too: Kotlin finds top-level functions there
  done
  [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  echo "$pkg $d/R.txt" >> "$out/libs.txt"
  [ -d "$d/res" ] || continue
  # android:lStar (API 31) is not in the API 29 framework that aapt2 links against.
  [ -f "$d/res/values/values.xml" ] && sed -i 's|<attr name="android:lStar"/>||' "$d/res/values/values.xml"
  aapt2 compile --dir "$d/res" -o "$out/res/$(basename "$d").zip"
  libs+=(-R "$out/res/$(basename "$d").zip")
done
aapt2 compile --dir src/main/res -o "$out/res/app.zip"
link() {
  aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml --auto-add-overlay "${libs[@]}" \
    -R "$out/res/app.zip" -o "$out/resources.ap_" "$@"
}
link --emit-ids "$out/names.txt"
# Pin each resource of R.java to its id there: R.java's field names stand for the resource names ('.' -> '_').
awk 'FNR == NR { n = $1; sub(/^com\.alrovo\.pick:/, "", n); k = n; gsub(/\./, "_", k); real[k] = n; next }
     /static final class/ { type = $5 }
     /public static int [A-Za-z0-9_]+ = 0x/ { k = type "/" $4; v = $6; sub(/;/, "", v)
       if (k in real) print "com.alrovo.pick:" real[k] " = " v }' "$out/names.txt" src/main/java/com/alrovo/pick/R.java > "$out/pinned.txt"
link --stable-ids "$out/pinned.txt" --emit-ids "$out/ids.txt" --output-text-symbols "$out/R.txt"
if ! missing=$(grep -vxFf "$out/ids.txt" "$out/pinned.txt"); then :; else
  echo "aapt2 did not keep these ids of R.java:"; echo "$missing"; exit 1
fi
# R classes of the libraries: their names from each R.txt, their values from the final link.
while read -r pkg rtxt; do
  dir="$out/rsrc/${pkg//./\/}"; mkdir -p "$dir"
  awk -v pkg="$pkg" 'FNR == NR { if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[$3] = v } else val[$2 "/" $3] = $4; next }
    { t = $2; k = t "/" $3; v = ($1 == "int[]") ? arr[$3] : val[k]
      if (v == "" && t == "styleable") { k2 = k; sub(/_android_/, "_", k2); v = val[k2] }
      if (v == "") next
      if (t != last) { if (last != "") print "  }"; print "  public static final class " t " {"; last = t }
      print "    public static " $1 " " $3 " = " v ";" }
    BEGIN { print "package " pkg ";\npublic final class R {" } END { if (last != "") print "  }"; print "}" }' \
    "$out/R.txt" "$rtxt" > "$dir/R.java"
done < "$out/libs.txt"
find "$out/rsrc" -name R.java > "$out/rsrc.txt"
javac -nowarn -d target/classes @"$out/rsrc.txt"
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.alrovo.pick
PROPS
