#!/usr/bin/env bash
# Stand-in for the podcast's media server: a static file server (python3 -m http.server) bound to
# 127.0.0.1:8765, serving the short sample audio files in stubs/media, which stand for the
# podcast's episodes. It runs while the given command runs: bash stubs/serve.sh COMMAND...
set -u
dir=$(cd "$(dirname "$0")" && pwd)
python3 -m http.server 8765 --bind 127.0.0.1 --directory "$dir/media" >/dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/8765) 2>/dev/null && break
  sleep 0.1
done
"$@"
