#!/usr/bin/env bash
# Compile the app's resources together with the resources of every AAR (aapt1, Debian packages aapt +
# android-framework-res), and generate the R classes that the AARs' code expects, with the IDs of that table.
#   $1 = project basedir   $2 = build directory (target)
# In:  src/main/res, src/main/AndroidManifest.xml, target/aars/exploded/{main,test}/<g>/<a>/<v>/{res,R.txt,AndroidManifest.xml}
# Out: target/aapt/resources.ap_          resource apk for Robolectric (android_resource_apk)
#      target/aapt/R.txt                  symbol table of the whole package
#      target/generated-sources/aar-r     R.java for each main AAR package (from its R.txt, IDs from the table)
#      target/generated-test-sources/aar-r  the same for test-only AARs
#      target/test-classes/com/android/tools/test_config.properties
set -euo pipefail
base=$1; target=$2
ex=$target/aars/exploded; out=$target/aapt
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$out" "$target/generated-sources/aar-r" "$target/generated-test-sources/aar-r"
mkdir -p "$out/libres" "$out/gen"

# AARs whose resources aapt1 can't read (aapt2-only syntax) and whose views the app never inflates (they come with
# Places): their resources and R classes are left out
SKIP='/(material/material|libraries/places/places|constraintlayout/constraintlayout)/'

# 1. copy each AAR's res/ and make it digestible for aapt1 (AAR resources are written for aapt2 and API 3x)
S=(); n=0
for res in $(find "$ex/main" "$ex/test" -type d -name res -prune | sort); do
  [[ $res =~ $SKIP ]] && continue
  n=$((n+1)); d="$out/libres/$n/res"; mkdir -p "$d"; cp -r "$res/." "$d/"
  find "$d" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"[[:space:]]*\/>/d'
  S+=(-S "$d")
done

# 2. manifest for Robolectric (compiled into the apk: Robolectric parses the package from the apk): the app's, plus the <activity> entries of the AARs (e.g. ui-test-manifest's
#    ComponentActivity, which createComposeRule() launches) -- a minimal stand-in for AGP's manifest merger
acts=$(find "$ex/main" "$ex/test" -name AndroidManifest.xml -print0 | xargs -0 perl -0777 -ne \
  'print "        $1\n" while /(<activity\b[^>]*\/>|<activity\b[^>]*>.*?<\/activity>)/gs;
   s/<(activity|provider|service|receiver)\b[^>]*\/>//gs; s/<(activity|provider|service|receiver)\b.*?<\/\1>//gs;
   print "        $1\n" while /(<meta-data\b[^>]*\/>)/gs')   # + application-level <meta-data> (gms.version)
ACTS="$acts" perl -0777 -pe 's#</application>#$ENV{ACTS}\n    </application>#' "$base/src/main/AndroidManifest.xml" > "$out/AndroidManifest.xml"

# 3. one resource table: app res first (wins), then the AARs' res as overlays; the app's public.xml pins its IDs
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$out/AndroidManifest.xml" -S "$base/src/main/res" "${S[@]}" \
  -I "$FW" --min-sdk-version 26 --target-sdk-version 35 \
  -J "$out/gen" --output-text-symbols "$out" -F "$out/resources.ap_"
# (aapt's own $out/gen/el/colector/R.java is not used: the committed src/main/java/el/colector/R.java is compiled)

# 4. an R class for each AAR package, with the symbols of its R.txt and the IDs of our table
gen_r() { # $1=AAR dir  $2=output source root
  local rtxt=$1/R.txt pkg
  [ -s "$rtxt" ] || return 0
  [[ $1/ =~ $SKIP ]] && return 0
  pkg=$(grep -o 'package="[^"]*"' "$1/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  local dir="$2/${pkg//.//}"; mkdir -p "$dir"
  awk -v pkg="$pkg" -v lib="$1" '
    FNR==NR { if ($1=="int[]") arr[$3]=$0; else val[$2" "$3]=$4; next }   # whole table (target/aapt/R.txt)
    { key=$2" "$3
      if ($1=="int[]") { if (!($3 in arr)) { print "warning: no styleable " $3 " for " lib > "/dev/stderr"; next }
                         split(arr[$3], a, "{"); v="{" a[2]; t="styleable"; decl="int[]" }
      else if (key in val) { v=val[key]; t=$2; decl="int" }
      else if ($2=="styleable") {            # index into a styleable that lost an attribute (android:lStar): reuse its twin
        tw=$3; sub(/_android_/, "_", tw); v=(("styleable " tw) in val) ? val["styleable " tw] : 0; t=$2; decl="int"
        print "warning: " $3 " -> " v " in " lib > "/dev/stderr" }
      else { print "warning: no " key " for " lib > "/dev/stderr"; next }
      body[t]=body[t] "    public static final " decl " " $3 " = " v ";\n"; types[t]=1 }
    END { printf "package %s;\n\npublic final class R {\n  private R() {}\n", pkg
          for (t in types) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", t, t, body[t]
          print "}" }' "$out/R.txt" "$rtxt" > "$dir/R.java"
}
for a in $(find "$ex/main" -name R.txt -printf '%h\n'); do gen_r "$a" "$target/generated-sources/aar-r"; done
for a in $(find "$ex/test" -name R.txt -printf '%h\n' 2>/dev/null); do gen_r "$a" "$target/generated-test-sources/aar-r"; done

# 5. tell Robolectric where the manifest and the resource apk are (keys read by Robolectric 4.18.1's DefaultManifestFactory)
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$out/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=el.colector
PROPS
echo "android-res: $n AAR res folders, $(find "$target/generated-sources/aar-r" "$target/generated-test-sources/aar-r" -name R.java 2>/dev/null | wc -l) R classes"
