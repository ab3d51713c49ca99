#!/usr/bin/env bash
# Starts the app in the phone emulator on $DISPLAY, with the stand-ins of stubs/: the map server
# (127.0.0.1:7070, as app.jad says), the web server (the JVM's HTTP proxy, 127.0.0.1:8080), the
# Bluetooth emulator (127.0.0.1:8090) with the GPS receiver, and the integrated GPS's track (TRACK, the
# Interlaken loop if unset). Builds first if needed.
set -eu
cd "$(dirname "$0")"
track=${TRACK:-stubs/data/track/interlaken.csv}
if [ ! -f target/outdoor-map-1.32.jar ] || [ ! -f target/classpath.txt ]; then
    mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
fi
java -cp target/outdoor-map-1.32-stubs.jar stubs.mapserver.MapServer 7070 stubs/data/maps 128 \
    > target/mapserver.log 2>&1 &
server=$!
java -cp target/outdoor-map-1.32-stubs.jar stubs.web.WebServer 8080 stubs/data/web > target/webserver.log 2>&1 &
web=$!
java -cp "target/outdoor-map-1.32-stubs.jar:$(cat target/classpath.txt)" stubs.bluetooth.EmulatorServer 8090 \
    stubs/data/bluetooth/bluecove.emulator.properties > target/bluetooth.log 2>&1 &
bluetooth=$!
sleep 2
java -cp "target/outdoor-map-1.32-stubs.jar:$(cat target/classpath.txt)" stubs.gps.GpsReceiver \
    "$track" 8090 > target/gpsreceiver.log 2>&1 &
receiver=$!
trap 'kill $server $web $receiver $bluetooth 2>/dev/null' EXIT
java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=127.0.0.1 -Dbluecove.emu.rmiRegistryPort=8090 \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 -Dmicroedition.location.version=1.0 \
    -Dlocation.track="$track" \
    -cp "target/outdoor-map-1.32.jar:target/outdoor-map-1.32-stubs.jar:$(cat target/classpath.txt)" \
    org.microemu.app.Main --usesystemclassloader --device org/microemu/device/large/device.xml --propertiesjad app.jad \
    evvivex.MainMidlet "$@"
