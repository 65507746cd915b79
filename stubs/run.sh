#!/bin/sh
# Starts a stand-in from the built project (README):
#   stubs/run.sh backend   the backend stand-in on 127.0.0.1:443 (prints the sign-in codes)
#   stubs/run.sh tv        the app on the TV set stand-in; remote keys from standard input
# TV_OPTS passes JVM options to the TV set, e.g. TV_OPTS="-Dtv.mock=true -Dtv.mockSheet=home".
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt >&2 </dev/null
CP=target/classes:target/test-classes:$(cat target/cp.txt)
case "$1" in
  backend) exec java -cp "$CP" ru.dratalia.vpn.stubs.Backend stubs/backend/data.json ;;
  tv) exec java --add-opens java.base/java.io=ALL-UNNAMED -Djdk.net.hosts.file="$PWD/stubs/backend/hosts" -Djavax.net.ssl.trustStore="$PWD/target/backend/server.p12" \
      -Djavax.net.ssl.trustStorePassword=changeit -Djava.library.path="$PWD/target/native" \
      -Drobolectric.usePreinstrumentedJars=false $TV_OPTS -cp "$CP" org.junit.runner.JUnitCore ru.dratalia.vpn.stubs.TvHost ;;
  *) echo "usage: stubs/run.sh backend|tv" >&2; exit 2 ;;
esac
