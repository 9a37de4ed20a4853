#!/bin/bash
# Compiles the app's resources plus every unpacked AAR's resources with Debian's aapt.
# Usage: build-res.sh <project basedir> <build directory>
# Inputs : <build>/aar/{main,test}-files/*.aar (copied there by maven-dependency-plugin)
# Outputs: <build>/app-res.apk                   resource apk for Robolectric (binary resources)
#          <build>/generated-sources/lib-r/       R.java of each library package (compiled)
#          <build>/generated-sources/aapt-r/     everything aapt generated (app R kept only for the check)
set -euo pipefail
base=$1 out=$2
AAPT=${AAPT:-/usr/bin/aapt}
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
gen=$out/generated-sources/aapt-r
libr=$out/generated-sources/lib-r
rm -rf "$gen" "$libr" "$out/aar/main" "$out/aar/test"
mkdir -p "$gen" "$libr"

# One directory per AAR (they all contain AndroidManifest.xml, classes.jar, res/values/values.xml ...)
for scope in main test; do
    mkdir -p "$out/aar/$scope"
    for a in "$out/aar/$scope-files"/*.aar; do
        [ -e "$a" ] || continue
        d=$out/aar/$scope/$(basename "$a" .aar)
        mkdir -p "$d"
        if command -v unzip >/dev/null; then unzip -q -o "$a" -d "$d"; else (cd "$d" && jar xf "$a"); fi
    done
done
# aapt2 accepts <id name="x"/>; aapt (v1) only knows <item type="id" name="x"/>
find "$out/aar/main" -path '*/res/values*/*.xml' -exec \
    sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$base/src/main/AndroidManifest.xml" | head -1)
res_args=(-S "$base/src/main/res")   # left-most -S wins: app first, then libraries as overlays
pkgs=()
for d in "$out"/aar/main/*/; do
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        res_args+=(-S "$d/res")
    fi
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$app_pkg" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")

"$AAPT" package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    "${res_args[@]}" \
    -I "$FRAMEWORK" \
    --extra-packages "$extra" \
    -J "$gen" \
    -F "$out/app-res.apk"

# Library R classes are compiled; the app's own R is the checked-in one.
app_dir=${app_pkg//./\/}
(cd "$gen" && find . -name R.java ! -path "./$app_dir/R.java" -exec cp --parents {} "$libr" \;)

# drag-sort-listview 1.0's classes.jar has its styleable indices compiled in, in the order of its
# R.txt (declaration order), while aapt orders the array by attr id: put the array in R.txt's order.
python3 - "$libr/com/mobeta/android/dslv/R.java" "$out"/aar/main/drag-sort-listview-*/R.txt <<'PY'
import re, sys
src = open(sys.argv[1]).read()
want = {k: int(v) for k, v in re.findall(r'^int styleable (\w+) (\d+)$', open(sys.argv[2]).read(), re.M)}
old = {k: int(v) for k, v in re.findall(r'int (\w+) = (\d+);', src) if k in want}
def array(m):
    ids = re.findall(r'0x[0-9a-fA-F]+', m.group(2))
    new = list(ids)
    for k, i in old.items():
        if k.startswith(m.group(1) + '_'):
            new[want[k]] = ids[i]
    return 'int[] %s = { %s };' % (m.group(1), ', '.join(new))
src = re.sub(r'int\[\] (\w+) = \{([^}]*)\};', array, src)
src = re.sub(r'int (\w+) = \d+;', lambda m: 'int %s = %d;' % (m.group(1), want[m.group(1)]) if m.group(1) in old else m.group(0), src)
open(sys.argv[1], 'w').write(src)
PY

# The checked-in R.java files must agree with the table aapt just built, for every name both hold.
python3 - "$gen/$app_dir/R.java" "$base/src/main/java/$app_dir/R.java" \
    "$base/src/main/java/org/belremex/notepad_shared/R.java" <<'PY'
import re, sys
def ids(path):
    out, cls = {}, None
    for line in open(path):
        m = re.search(r'static final class (\w+)', line)
        if m: cls = m.group(1)
        m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and cls != 'styleable': out[cls + '.' + m.group(1)] = int(m.group(2), 0)
    return out
table = ids(sys.argv[1])
bad = [f'{r}: {k} = {v:#x}, aapt {table[k]:#x}' for r in sys.argv[2:]
       for k, v in ids(r).items() if k in table and table[k] != v]
if bad:
    sys.exit('build-res.sh: checked-in R.java disagrees with aapt (pin in res/values/public.xml):\n' + '\n'.join(bad))
PY
echo "build-res.sh: $(( ${#res_args[@]} / 2 )) res dirs, ${#pkgs[@]} library R packages, app-res.apk $(stat -c %s "$out/app-res.apk") bytes"
