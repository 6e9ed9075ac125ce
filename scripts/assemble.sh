#!/bin/bash
# Builds the project's bundles, copies them and the pinned Eclipse 4.31 bundle jars (runtime/pom.xml) into
# runtime/target/eclipse/plugins, wraps the non-OSGi jars with bnd and writes configuration/config.ini.
set -euo pipefail
cd "$(dirname "$0")/.."
ARCH=$(uname -m | sed 's/amd64/x86_64/;s/arm64/aarch64/')
E=runtime/target/eclipse
mvn -B -q -Dswt.arch="$ARCH" -DskipTests package
rm -rf "$E/plugins" "$E/unwrapped"
mvn -B -q -f runtime/pom.xml -Dswt.arch="$ARCH" package
for jar in $(ls -d com.ibm.*/target stubs/*/target 2>/dev/null); do
  cp "$jar"/*.jar "$E/plugins/"
done
BND=$HOME/.m2/repository/biz/aQute/bnd/biz.aQute.bnd/7.0.0/biz.aQute.bnd-7.0.0.jar
[ -f "$BND" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:get -Dartifact=biz.aQute.bnd:biz.aQute.bnd:7.0.0
scripts/wrap.sh "$E/plugins" "$BND" > /dev/null
python3 scripts/genconfig.py "$E"
