# Compiles the app's and the AARs' resources with Debian's aapt (run by Maven in process-sources).
# R.java stays the app's R: every resource that exists under src/main/res is pinned to its id there.
set -e; exec 2>>/proc/$PPID/fd/2
cd target
mkdir -p aar gen pub/values
for f in dependency/*.aar; do unzip -qo $f -d aar/$(basename $f .aar); done
for j in aar/*/classes.jar; do unzip -qo $j -d classes; done
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values*/*.xml
R=../src/main/res
{ echo '<resources>'
  sed -n 's/.*class \([a-z]*\) {.*/T \1/p; s/.*static int \([A-Za-z0-9_]*\) = \([0-9]*\);.*/E \1 \2/p' ../src/main/java/com/example/adgraph/R.java |
  while read k a b; do
    if [ $k = T ]; then t=$a; continue; fi
    n=$a; [ $t = style ] && n=$(echo $a | tr _ .)
    case $t in
      id) grep -rqs "@+id/$a\"" $R || continue; echo "<item type=\"id\" name=\"$a\"/>";;
      array|color|string|style) grep -qs "name=\"$n\"" $R/values/*.xml || continue;;
      *) ls $R/$t*/$a.* >/dev/null 2>&1 || continue;;
    esac
    printf '<public type="%s" name="%s" id="0x%08x"/>\n' $t $n $b
  done
  echo '</resources>'; } > pub/values/public.xml
S=; for r in aar/*/res; do S="$S -S $r"; done
P=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | tr '\n' :)
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml \
  -A ../src/main/assets -S pub -S $R $S -F resources.ap_ -J gen --custom-package androidx.core --extra-packages $P
javac -nowarn -d classes $(find gen -name '*.java')
