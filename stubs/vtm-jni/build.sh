#!/usr/bin/env bash
# Builds the vtm-jni stand-in (GLMatrix.c) into <folder, default target/native>/libvtm-jni.so.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target/native}
mkdir -p "$out"
[ "$out/libvtm-jni.so" -nt "$here/GLMatrix.c" ] && exit 0
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -O2 -shared -fPIC -I"$jh/include" -I"$jh/include/linux" "$here/GLMatrix.c" -o "$out/libvtm-jni.so" -lm
