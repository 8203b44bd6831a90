#!/usr/bin/env bash
# Builds the stand-in host and both mods, then starts the game with its console (see README).
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)}
mvn -q -B install -DskipTests
mvn -q -B -pl 002_mamizou dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec "$JAVA_HOME/bin/java" -Djava.awt.headless=true \
  -cp "stubs/target/classes:001_hatate/target/classes:002_mamizou/target/classes:$(cat 002_mamizou/target/classpath.txt)" \
  standin.host.Main "$@"
