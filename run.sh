#!/usr/bin/env bash
# Builds if needed and starts the game in the MicroEmulator window (128x128 screen).
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
  --appclassloader system -d phone/device.xml Start --propertiesjad Kart.jad
