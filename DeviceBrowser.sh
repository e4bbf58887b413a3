#!/bin/sh
# Starts the Device Browser: ./DeviceBrowser.sh
# Class path from the build (mvn -B -DskipTests package writes target/classpath.txt); the JavaFX jars are on it.
# It runs in the repository root, next to ./AppletLauncher.sh, which it starts for a device's web interface;
# settings are kept in ./DeviceBrowser.properties, the device history in ./DeviceBrowser.hvw, the web
# interface cache in ./cache.
cd "$(dirname "$0")" || exit 1
exec java -cp "target/classes:$(cat target/classpath.txt)" hmi.apps.deviceBrowser.hirschmann.HirschmannDeviceBrowser "$@"
