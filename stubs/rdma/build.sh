#!/usr/bin/env bash
# Builds the RDMA device stand-in libraries (see README) into the folder given, default target/native.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
for lib in rdmadfsserver rdmadfsrep; do
  gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
      -o "$out/lib$lib.so" "$here/$lib.c" -lpthread
done
