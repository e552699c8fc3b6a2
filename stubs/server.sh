#!/usr/bin/env bash
# Starts the stand-in Paper server (stubs/paper) in ./server with the RunestoneCore stand-in and the plug-in jar in
# its plugins folder; --oraxen installs the Oraxen stand-in too. Build first (see README). Type commands at its console.
set -e
cd "$(dirname "$0")/.."
mkdir -p server/plugins/RunestoneSkills
cp stubs/runestone-core/target/runestone-core-1.0.jar server/plugins/RunestoneCore.jar
cp target/RunestoneSkills-*.jar server/plugins/
if [ "$1" = "--oraxen" ]; then cp stubs/oraxen/target/oraxen-1.0.jar server/plugins/Oraxen.jar; fi
# The updater asks no remote repository from here: it asks the repository stand-in on port 8765 (see README).
[ -f server/plugins/RunestoneSkills/config.yml ] || printf 'updater:\n  api_url: http://127.0.0.1:8765/api/v1\n' > server/plugins/RunestoneSkills/config.yml
exec java -cp "stubs/paper/target/paper-api-1.0.jar:stubs/paper/target/lib/*" stubs.server.Host server
