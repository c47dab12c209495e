#!/usr/bin/env bash
# Starts the app in Robolectric, its host here: bash start.sh [activity class] [track.trk|.gpx] [key=value ...]
cd "$(dirname "$0")" && mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -DtrimStackTrace=false -Dstart.args="$*"
