#!/usr/bin/env bash
# Merges the copied androidx artifacts: each AAR's classes.jar and each plain jar into one jar,
# each AAR's res left in aar/<name>/res (listed with its package in aar-res-main.txt for aapt).
set -euo pipefail
out=$1
merge() { # merge <artifact dir> <jar>
    local dir=$1 jar=$2 classes=$out/$(basename "$2" .jar)-classes
    rm -rf "$classes" && mkdir -p "$classes"
    for f in "$dir"/*; do
        case "$f" in
            *.aar)
                name=$(basename "$f" .aar)
                rm -rf "$out/aar/$name" && mkdir -p "$out/aar/$name"
                unzip -q -o "$f" -d "$out/aar/$name"
                [ -f "$out/aar/$name/classes.jar" ] && unzip -q -o "$out/aar/$name/classes.jar" -d "$classes" -x 'META-INF/*'
                if [ -d "$out/aar/$name/res" ] && [ -n "$(ls "$out/aar/$name/res")" ]; then
                    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/aar/$name/AndroidManifest.xml")
                    echo "$out/aar/$name/res $package" >> "$out/aar-res.txt"
                fi ;;
            *.jar) unzip -q -o "$f" -d "$classes" -x 'META-INF/*' ;;
        esac
    done
    (cd "$classes" && jar cf "$jar" .)
}
rm -f "$out/aar-res.txt"
merge "$out/main" "$out/androidx.jar"
mv "$out/aar-res.txt" "$out/aar-res-main.txt"
merge "$out/test" "$out/androidx-test.jar"
rm -f "$out/aar-res.txt"
