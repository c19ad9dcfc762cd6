#!/usr/bin/env bash
# generate-sources: AAR classes -> target/classes (test-only -> test-classes); aapt -> R.java + resources.ap_;
# test_config.properties for Robolectric. Env: BASEDIR TARGET AAPT FRAMEWORK_RES (set in pom.xml).
set -euo pipefail

: "${BASEDIR:?}" "${TARGET:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
RES=$BASEDIR/src/main/res
ASSETS=$BASEDIR/src/main/assets
GEN=$TARGET/generated-sources/aapt
OUT=$TARGET/android
APK=$OUT/resources.ap_

for t in "$AAPT" unzip "$FRAMEWORK_RES"; do command -v "$t" >/dev/null || [ -f "$t" ] ||
  { echo "ERROR: $t missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done

split() { tr ':' '\n' < "$1" | sed '/^$/d'; }
mapfile -t MAIN_AARS < <(split "$OUT/main-aars.txt")
mapfile -t ALL_AARS < <(split "$OUT/all-aars.txt")

mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$GEN" "$TARGET/aar"

is_main() { local x; for x in "${MAIN_AARS[@]}"; do [ "$x" = "$1" ] && return 0; done; return 1; }

RES_ARGS=(); PKGS=()
for aar in "${ALL_AARS[@]}"; do
  id=$(basename "$aar" .aar)-$(printf %s "$aar" | md5sum | cut -c1-8)
  dir=$TARGET/aar/$id
  if is_main "$aar"; then dest=$TARGET/classes; else dest=$TARGET/test-classes; fi
  stamp=$dir/.unpacked
  if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ] || [ ! -f "$dest/.aar-classes-$id" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$dest"
    done
    touch "$stamp" "$dest/.aar-classes-$id"
  fi
  if is_main "$aar"; then
    [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    if [ -f "$dir/AndroidManifest.xml" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && PKGS+=("$pkg")
    fi
  fi
done

# R only for AAR packages whose classes ("pkg/R$" in constant pools) or our sources ("pkg.R") use it
REFS=$( { grep -a -o -h -r -E '([A-Za-z0-9_]+/)+R\$' --include='*.class' "$TARGET/classes" | sed 's|/R\$$||; s|/|.|g'
          [ -d "$BASEDIR/src/main/java" ] && grep -o -h -r -E '([a-z0-9_]+\.)+R\b' --include='*.java' "$BASEDIR/src/main/java" | sed 's|\.R$||'
        } | sort -u )
EXTRA=$( { comm -12 <(printf '%s\n' "${PKGS[@]}" | sort -u) <(printf '%s\n' "$REFS"); tr ':' '\n' <<< "${EXTRA_PACKAGES:-}"; } | sed '/^$/d' | sort -u | paste -sd: -)
ASSET_ARGS=(); [ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
RES_MAIN=(); [ -d "$RES" ] && RES_MAIN=(-S "$RES")

rm -rf "$GEN"; mkdir -p "$GEN"
# first -S defining a resource wins: app, then libraries in pom order
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${RES_MAIN[@]}" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$EXTRA" \
  -F "$APK"

CFG=$TARGET/test-classes/com/android/tools/test_config.properties
mkdir -p "$(dirname "$CFG")"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$APK"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
  echo "android_custom_package=$pkg"
} > "$CFG"
echo "android-resources: R.java for $(find "$GEN" -name R.java | wc -l) packages (app + $EXTRA), $(( ${#RES_ARGS[@]} / 2 )) library res dirs, $APK $(stat -c %s "$APK") bytes"
