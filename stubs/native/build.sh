#!/bin/bash
# Builds the stand-in libTuanziSDK.so (TuanziSDK.c) into the directory given as $1 (default
# target/native). The JNI headers come from the JDK that holds the javac (or java) on the PATH.
set -e
out=${1:-target/native}
here=$(cd "$(dirname "$0")" && pwd)
jdk=
for tool in javac java; do
    path=$(command -v $tool || true)
    [ -n "$path" ] || continue
    home=$(dirname "$(dirname "$(readlink -f "$path")")")
    for dir in "$home" "$(dirname "$home")"; do
        if [ -z "$jdk" ] && [ -f "$dir/include/jni.h" ]; then jdk=$dir; fi
    done
done
if [ -z "$jdk" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then jdk=$JAVA_HOME; fi
if [ -z "$jdk" ]; then echo "build.sh: no JDK with include/jni.h found" >&2; exit 1; fi
md=$(dirname "$(find "$jdk/include" -name jni_md.h | head -n 1)")
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$md" -o "$out/libTuanziSDK.so" "$here/TuanziSDK.c" -lpthread
