#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt into target/heyhello.ap_ (read by Robolectric), with every
# id pinned to the one in the committed R.java; fails if aapt gives any resource another id.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/aapt
rm -rf "$out" && mkdir -p "$out/public/values" "$out/gen"
awk '/static final class/ { type = $5 }
     /static final int/ { gsub(";", "", $7); printf "%s %s 0x%08x\n", type, $5, $7 }' \
  src/main/java/im/heyhello/R.java > "$out/expected.txt"
{ echo '<resources>'
  awk '{ printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", $1, $2, $3 }' "$out/expected.txt"
  echo '</resources>'; } > "$out/public/values/public.xml"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$out/public" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/heyhello.ap_ \
  -J "$out/gen" --output-text-symbols "$out"
awk '$1 == "int" { print $2, $3, $4 }' "$out/R.txt" | sort > "$out/actual.txt"
sort "$out/expected.txt" | diff - "$out/actual.txt" || { echo "aapt ids differ from R.java" >&2; exit 1; }
