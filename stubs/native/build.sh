#!/bin/sh
# Builds the STAND-IN native library (cm_stub.c) under the three names that the library loads.
# Arguments: the JDK's home (for its JNI headers) and the folder to build into.
set -e
mkdir -p "$2"
gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o "$2/libCM_JavaAPI.so" "$(dirname "$0")/cm_stub.c"
cp "$2/libCM_JavaAPI.so" "$2/libClientBasedJavaAPI64.so"
cp "$2/libCM_JavaAPI.so" "$2/libCMClient64.so"
