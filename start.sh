#!/usr/bin/env bash
# Starts the app in Robolectric, its host here: bash start.sh [activity class] [track.trk|.gpx] [key=value ...]
# Robolectric's own line for every broadcast ("Intent = …; Matching wrappers: …") is left out.
set -o pipefail
cd "$(dirname "$0")" && mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -DtrimStackTrace=false -Dstart.args="$*" 2>&1 | grep -v "Matching wrappers: "
