#!/usr/bin/env bash
# The program's start: the stand-in BroadWorks server and prosody come up, Robolectric creates the
# application from the manifest and launches LauncherActivity; what shows is printed, and its
# screenshot is written to target/start.png.
set -euo pipefail
cd "$(dirname "$0")"

source .ci/setup.sh

mvn -B -q test -Dtest=AppStart
