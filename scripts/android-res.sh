#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the classpath, patches the
# three things Debian's aapt v1 rejects in their resources, then runs aapt to make R for the app and
# every library package plus the resources apk (target/resources.ap_) that Robolectric loads.
# Called by maven-antrun-plugin in generate-sources: scripts/android-res.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework=${1:-/usr/share/android-framework-res/framework-res.apk}
t=target; mkdir -p $t/aar $t/classes $t/r
for aar in $t/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$t/aar/$name
  [ -d "$dir" ] && continue
  mkdir -p "$dir"; (cd "$dir" && jar xf "../../aars/$name.aar")
  for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$j" ] && (cd $t/classes && jar xf "../../$j")
  done
  [ -d "$dir/res" ] || continue
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e '/<attr .*name="android:/ s/ format="[^"]*"//' {} +
  find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
done
rm -rf $t/classes/META-INF
mkdir -p $t/test-classes
for aar in $t/test-aars/*.aar; do   # test-only AARs: their classes go to target/test-classes
  [ -f "$t/aars/$(basename "$aar")" ] || (cd $t/test-classes && unzip -qo "../../$aar" classes.jar && jar xf classes.jar && rm classes.jar)
done
stamp=$t/resources.ap_
if [ -f $stamp ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml -newer $stamp | head -1)" ]; then
  exit 0
fi
res=(-S src/main/res); pkgs=()
for dir in $t/aar/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
rm -rf $t/r; mkdir -p $t/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
  -J $t/r -F $stamp --extra-packages "$extra" -A src/main/assets "${res[@]}"
javac -nowarn -Xlint:-options -source 8 -target 8 -d $t/classes $(find $t/r -name R.java)
