#!/usr/bin/env bash
# Build step that Gradle's Android plugin would do: puts the AARs' classes on the class paths
# (main ones into target/classes, test-only ones into target/test-classes) and makes R for the app
# and for every AAR package, plus the resource table Robolectric loads, with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/gen $T/unpacked
res=(); pkgs=()
for kind in main test; do
  out=$T/classes; [ $kind = test ] && out=$T/test-classes
  for aar in $T/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$T/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      unzip -qo "$aar" -d "$dir"
      # Debian's aapt (Android 10) rejects two newer forms in AAR resources.
      if [ -d "$dir/res" ]; then
        { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
        { grep -rl 'lStar' "$dir/res" || true; } | xargs -r sed -i '/android:lStar/d'
      fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ $kind = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I $FRAMEWORK --extra-packages "$extra" -J $T/gen -F $T/resources.ap_
find $T/gen -name R.java > $T/r-sources.txt
javac -nowarn -d $T/classes @$T/r-sources.txt
