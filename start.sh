#!/usr/bin/env bash
# The start: builds the app, starts the portal stand-in on 127.0.0.1:$PORT and launches the app
# under Robolectric (MyApplication, then the launcher activity); commands come from standard input.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8080}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
python3 stubs/portal/portal.py "$PORT" &
PORTAL=$!
trap 'kill $PORTAL' EXIT
sleep 1
java -Dportal.url="http://127.0.0.1:$PORT" -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore beldelia.ourlandlord.Start 2> target/start-stderr.log
