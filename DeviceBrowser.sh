#!/bin/sh
# Starts the Device Browser: ./DeviceBrowser.sh
# Class path from the build (mvn -B -DskipTests package writes target/classpath.txt); the JavaFX jars are on it.
# Settings are kept in ./DeviceBrowser.properties (java -Dhmi.deviceBrowser.settings=FILE to change), the device
# history in ./DeviceBrowser.hvw, the web interface cache in ./cache.
D=$(dirname "$0")
exec java -cp "$D/target/classes:$(cat "$D/target/classpath.txt")" hmi.apps.deviceBrowser.hirschmann.HirschmannDeviceBrowser "$@"
