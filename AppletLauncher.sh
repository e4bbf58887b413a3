#!/bin/sh
# Starts the Applet Launcher: ./AppletLauncher.sh -address HOST[:PORT] [-locale en] [-XuseAppContext false]
# Class path from the build (mvn -B -DskipTests package writes target/classpath.txt).
D=$(dirname "$0")
exec java --add-exports java.desktop/sun.awt=ALL-UNNAMED -cp "$D/target/classes:$(cat "$D/target/classpath.txt")" hmi.appletLauncher.hirschmann.HirschmannAppletLauncher "$@"
