#!/usr/bin/env bash
# Start command: builds the app, then runs it in its host (Robolectric) with the stand-in devices.
# Commands are read from standard input; see README.md.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test </dev/null >&2
exec java -Djava.library.path=target/native -Drobolectric.usePreinstrumentedJars=false -Drobolectric.graphicsMode=NATIVE --add-opens java.base/java.io=ALL-UNNAMED \
  -cp target/test-classes:target/classes:target/aar/monitor.jar:"$(cat target/cp.txt)" com.jalsaria.hd.shell.Start "$@"
