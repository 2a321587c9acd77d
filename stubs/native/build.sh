#!/bin/bash
# Builds the app's JNI libraries (stand-ins, see README) into the folder given.
set -e
mkdir -p "$1"
