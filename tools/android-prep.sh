#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin has copied
# every AAR to target/aars/{main,test}/ and API 34's framework resources to target/framework-res/.
# Needs Debian's aapt and unzip:  apt-get install -y aapt unzip
# `android-prep.sh drop-twins` (phase process-sources, after kapt): deletes each file that kapt generated
# and the tree already holds as a hand-written copy (Hilt/Dagger output), so each class is compiled once.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
APP_PKG=com.renrafen.vending
if [ "${1:-}" = drop-twins ]; then
  gen=$T/generated-sources/kapt/compile
  [ -d "$gen" ] && (cd "$gen" && find . -name '*.java' | while read -r f; do
    if [ -e "$T/active-src/$f" ]; then rm -- "$f"; fi; done)
  exit 0
fi
for tool in aapt unzip perl jar; do
  command -v $tool >/dev/null || { echo "missing $tool (apt-get install -y aapt unzip)" >&2; exit 1; }
done

# 0. Progressive build. kotlin-maven-plugin has no <excludes>, so both compilers get a copy of
#    src/main/java minus the entries of build-excludes.txt (paths or globs relative to
#    src/main/java); pom.xml points <sourceDirectory> at the copy. Output dirs are rebuilt from
#    scratch so that no class of a newly excluded file survives.
rm -rf "$T/active-src" "$T/classes" "$T/test-classes" "$T/maven-status"
cp -r src/main/java "$T/active-src"
if [ -f build-excludes.txt ]; then
  sed 's/#.*//' build-excludes.txt | while read -r pat; do
    [ -n "$pat" ] || continue
    (cd "$T/active-src" && for f in $pat; do
       [ -e "$f" ] || { echo "build-excludes.txt: nothing matches $pat" >&2; exit 1; }
       rm -rf -- "$f"; done)
  done
fi
# Stand-ins compiled with the app (stubs/<name>/, package folders at its top; stubs/backend, its own
# program, and stubs/machine, a device, are on the test class path) join the active sources.
for d in stubs/*/; do
  if [ -d "$d" ] && [ "$d" != stubs/backend/ ] && [ "$d" != stubs/machine/ ]; then cp -r "$d". "$T/active-src/"; fi
done
# kapt reads the active sources less the tree's hand-written copies of Hilt/Dagger output
# (Hilt would write them again: "duplicate class"); drop-twins later removes kapt's twins instead.
rm -rf "$T/kapt-src"; cp -r "$T/active-src" "$T/kapt-src"
find "$T/kapt-src" \( -name '*_Factory.java' -o -name '*_MembersInjector.java' -o -name '*_GeneratedInjector.java' \
  -o -name '*_HiltModules.java' -o -name '*_HiltModules_*.java' -o -name 'Hilt_*.java' \) -delete

# aapt1 (Android 10) predates some syntax that current AARs use; rewrite it in place:
#   <id name="x"/>                              -> <item type="id" name="x"/>
#   <attr format="dimension" name="android:x"/> -> <attr name="android:x"/> (no re-typing framework attrs)
#   <macro name="m">v</macro> ... @macro/m       -> v inlined (aapt2-only resource type)
#   <dimen name="d">30%</dimen>                 -> <item type="dimen" format="fraction" name="d">30%</item>
#   layouts: "@id/x"                            -> "@+id/x" (aapt2 accepts ids declared later elsewhere)
sanitize_res() {
  find "$1" -name '*.xml' -print0 | xargs -0 -r perl -0777 -i -pe '
    BEGIN { for my $f (grep m{/values[^/]*/}, @ARGV) { open my $h, "<", $f or next; local $/; my $s = <$h>;
            $M{$1} = $2 while $s =~ m{<macro name="([^"]+)">\s*(.*?)\s*</macro>}gs } }
    s{<macro name="[^"]+">.*?</macro>\s*}{}gs;
    s{\@macro/([\w.]+)}{exists $M{$1} ? $M{$1} : "\@macro/$1"}ge;
    s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
    s{<dimen name="([^"]+)">([\d.]+%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
    s{"\@id/}{"\@+id/}g if $ARGV =~ m{/layout[^/]*/};'
}

# 1. Explode the AARs. classes.jar (+ libs/*.jar) go straight into the compiler output dirs,
#    which are already on the kotlinc, javac and surefire class paths (test-only AARs such as
#    androidx.test:monitor into test-classes). Assets are merged, the app's last (it wins).
rm -rf "$T/merged-assets"; mkdir -p "$T/merged-assets"
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -Z1 "$j" | { grep '\.class$' || true; } | sed "s|^|$(basename "$d") |" >> "$T/aar-classes.lst"
      unzip -q -o "$j" -d "$out"
    done
    [ -d "$d/res" ] && sanitize_res "$d/res"
    [ -d "$d/assets" ] && [ $scope = main ] && cp -r "$d/assets/." "$T/merged-assets/"
  done
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/merged-assets/"
# two AARs shipping the same class means a version mix-up (e.g. an old -ktx next to a new base)
dups=$(awk '{n[$2]++; l[$2]=l[$2]" "$1} END {for (c in n) if (n[c]>1 && k++<5) print c ":" l[c]}' "$T/aar-classes.lst")
rm -f "$T/aar-classes.lst"
[ -z "$dups" ] || echo "WARNING: classes shipped by more than one AAR (last one unpacked wins):"$'\n'"$dups" >&2

# 2. aapt (v1): one pass over the app's res + every AAR's res (first -S wins: the app's) -> the
#    binary resource apk that Robolectric loads, and R.java for the app package. Linked against
#    API 34's resources.arsc from org.robolectric:android-all:14 (unpacked by Maven): Debian's
#    framework-res.apk is API 29 (no android:lStar), and aapt1 misreads android-all 15's arsc.
FRAMEWORK=$T/framework-res-34.apk
(cd "$T/framework-res" && rm -f "$FRAMEWORK" && jar cfM0 "$FRAMEWORK" resources.arsc AndroidManifest.xml)
# aapt1 predates the navigation resource type (aapt2 only): the graphs in src/main/res/navigation
# are packaged as xml resources from a copy of res (NavInflater reads any XML resource), and R.java
# gets a navigation class holding their ids (below).
RES=src/main/res
if [ -d src/main/res/navigation ]; then
  RES=$T/res-app; rm -rf "$RES"; cp -r src/main/res "$RES"
  mkdir -p "$RES/xml"; mv "$RES"/navigation/*.xml "$RES/xml/"; rmdir "$RES/navigation"
fi
# it.evroza.xpay: the XPay SDK's package (no AAR here), whose R the app's own code reads too.
args=(-S "$RES") pkgs=(it.evroza.xpay)
for d in "$T"/aars/main/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$d/AndroidManifest.xml")")
done
[ -n "$(ls -A "$T/merged-assets")" ] && args+=(-A "$T/merged-assets")
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${args[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_"

#    AAR bytecode reads its own R (e.g. androidx.appcompat.R$attr.x) at run time. Instead of a
#    full R.java per AAR package (aapt --extra-packages: 30 x 2.5 MB of source to compile), each
#    package gets stubs extending the app's R classes: the JVM resolves static fields through
#    superclasses. The app's R inner classes therefore lose their `final`.
R=$T/generated-sources/r/${APP_PKG//.//}/R.java
[ -d src/main/res/navigation ] && perl -i -ne '
  BEGIN { %nav = map { m{([^/]+)\.xml$}; ($1 => 1) } glob("src/main/res/navigation/*.xml") }
  $class = $1 if /^    public static (?:final )?class (\w+)/;
  push @ids, $_ if $class eq "xml" && /int (\w+)=/ && $nav{$1};
  print "    public static final class navigation {\n", @ids, "    }\n" if /^}/;
  print' "$R"
sed -i 's/^    public static final class \([a-z_]*\) {/    public static class \1 {/' "$R"
types=$(sed -n 's/^    public static class \([a-z_]*\) {/\1/p' "$R")
for pkg in "${pkgs[@]}"; do
  mkdir -p "$T/generated-sources/r/${pkg//.//}"
  { echo "package $pkg;"; echo "public final class R {"
    for t in $types; do echo "  public static class $t extends $APP_PKG.R.$t {}"; done
    echo "}"; } > "$T/generated-sources/r/${pkg//.//}/R.java"
done

# 3. Robolectric (binary resources mode) reads this file from the test class path.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$T/merged-assets
android_custom_package=$APP_PKG
PROPS
