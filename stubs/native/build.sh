#!/bin/bash
# Builds the app's JNI libraries (stand-ins, see README) into the folder given.
# Usage: build.sh OUTDIR. Needs gcc, unzip and a JDK (JAVA_HOME or the javac on PATH); also puts
# OpenCV's native library from the org.openpnp:opencv jar in the local Maven repository into OUTDIR
# as libopencv_java4.so, for this machine (x86_64 or aarch64 Linux).
set -e
mkdir -p "$1"
OUT=$(cd "$1" && pwd)
HERE=$(cd "$(dirname "$0")" && pwd)

JDK=$JAVA_HOME
if [ ! -f "$JDK/include/jni.h" ]; then
  JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
[ -f "$JDK/include/jni.h" ] || { echo "build.sh: no JDK with include/jni.h found" >&2; exit 1; }

build() {
  local name=$1; shift
  gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" "$@" -o "$OUT/$name" -lm -lpthread
}
cd "$HERE"
build libyujian_input_buffer.so input_buffer.c
build libyujian_phone_runtime.so phone_runtime.c
build libyujian_court.so court.c
build libyujian_tracknet.so tracknet.c models.c video_reader.c camera_motion.c

case $(uname -m) in
  x86_64|amd64) ARCH=x86_64 ;;
  aarch64|arm64) ARCH=ARMv8 ;;
  *) echo "build.sh: no OpenCV native library for $(uname -m)" >&2; exit 1 ;;
esac
VERSION=$(grep -A1 '<artifactId>opencv</artifactId>' "$HERE/../../pom.xml" | sed -n 's:.*<version>\(.*\)</version>.*:\1:p')
JAR=${M2_REPO:-$HOME/.m2/repository}/org/openpnp/opencv/$VERSION/opencv-$VERSION.jar
[ -f "$JAR" ] || { echo "build.sh: $JAR missing (run the Maven build online once)" >&2; exit 1; }
if [ ! "$OUT/libopencv_java4.so" -nt "$JAR" ]; then
  ENTRY=$(unzip -Z1 "$JAR" | grep "^nu/pattern/opencv/linux/$ARCH/libopencv_java[0-9]*\.so$" | head -n1)
  [ -n "$ENTRY" ] || { echo "build.sh: no linux/$ARCH library in $JAR" >&2; exit 1; }
  unzip -p "$JAR" "$ENTRY" > "$OUT/libopencv_java4.so.part"
  mv "$OUT/libopencv_java4.so.part" "$OUT/libopencv_java4.so"
fi
