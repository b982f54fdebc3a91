#!/bin/bash
# Starts the stand-ins from stubs/ (portal server, HTTP stand-in, GPS receiver), then GPSMIDlet
# in MicroEmulator's window. Arguments: receiver latitude, longitude, speed km/h, course, satellites.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP=target/classes:$(cat target/cp.txt)
java -cp "$CP" -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true -Dbluecove.emu.rmiRegistryPort=8090 \
    -Djava.rmi.server.hostname=127.0.0.1 -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties \
    standin.StandIns 8085 stubs/maps.txt "${1:-52.2297}" "${2:-21.0122}" "${3:-36}" "${4:-90}" "${5:-8}" &
STANDINS=$!
trap 'kill $STANDINS' EXIT
sleep 3
java -cp "$CP" -Dbluecove.stack=emulator -Djdk.net.hosts.file=stubs/hosts \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8085 \
    org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem gps.display.GPSMIDlet
