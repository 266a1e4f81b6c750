#!/usr/bin/env bash
# Starts the backend stand-in (stubs/), the MQTT broker when mosquitto is installed, and the app on
# the TV host (tv/TvSession.kt, Robolectric):
# remote-control keys from standard input, one per line; screenshots in tv-shots/.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile
cp=$(mvn -q -B -f app/pom.xml dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=/dev/stdout)
java stubs/BackendStub.java 8080 > tv-backend.log 2>&1 &
backend=$!
broker=
# The push notifications' broker: Debian's mosquitto on this machine, when it is installed.
mosquitto=$(command -v mosquitto || ls /usr/sbin/mosquitto 2>/dev/null || true)
if [ -n "$mosquitto" ]; then
  "$mosquitto" -p 1883 > tv-mosquitto.log 2>&1 &
  broker=$!
fi
trap 'kill $backend $broker 2>/dev/null' EXIT
sleep 2
java -Drobolectric.usePreinstrumentedJars=false -cp "app/target/test-classes:app/target/classes:libs/target/libs.jar:$cp" \
  org.junit.runner.JUnitCore TvSession
