#!/bin/bash
# Starts the Eclipse IDE workbench with the project's bundles (under Xvfb when no display is set).
# WORKSPACE (default runtime/workspace) is the workspace folder; further arguments go to Eclipse.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -n "${SKIP_ASSEMBLY:-}" ] || scripts/assemble.sh
E=$PWD/runtime/target/eclipse
WORKSPACE=${WORKSPACE:-$PWD/runtime/workspace}
RUN=(java ${JVMARGS:-} -jar "$(ls "$E"/plugins/org.eclipse.equinox.launcher_*.jar)" -configuration "file:$E/configuration/"
     -data "$WORKSPACE" -clean -consoleLog "$@")
if [ -z "${DISPLAY:-}" ]; then
  exec xvfb-run -a -s "-screen 0 1280x900x24" "${RUN[@]}"
fi
exec "${RUN[@]}"
