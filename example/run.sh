#!/usr/bin/env bash
# Runs the example (example/com/quanoria/example/PublishAndPlay.java) against nginx with libnginx-mod-rtmp,
# started from the tests' config (src/test/resources/nginx/rtmp.conf), on 127.0.0.1 only:
#   bash example/run.sh [in.flv [out.flv]]
# Without in.flv it makes a 5 s sample first (with the tests' FlvSamples). Port: $PORT, default 19350.
set -euo pipefail

IN=${1:+$(realpath "$1")}
OUT=$(realpath -m "${2:-out.flv}")
PORT=${PORT:-19350}
cd "$(dirname "$0")/.."
DIR=$(mktemp -d)
NGINX=
trap '[ -n "$NGINX" ] && kill "$NGINX" 2>/dev/null; wait; rm -rf "$DIR"' EXIT

mvn -B -q -DskipTests package
if [ -z "$IN" ]; then
    IN=$DIR/sample.flv
    printf 'com.quanoria.uv.fformat.FlvSamples.write(new java.io.File("%s"), true, 5000);\n/exit\n' "$IN" > "$DIR/sample.jsh"
    jshell --class-path target/test-classes "$DIR/sample.jsh"
fi

mkdir "$DIR/record"
sed -e "s#@DIR@#$DIR#g" -e "s#@RTMP_PORT@#$PORT#g" src/test/resources/nginx/rtmp.conf > "$DIR/nginx.conf"
nginx -e "$DIR/error.log" -c "$DIR/nginx.conf" -p "$DIR/" &
NGINX=$!
for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
    sleep 0.1
done

java -cp target/classes com.quanoria.example.PublishAndPlay "rtmp://127.0.0.1:$PORT/live" "$IN" "$OUT"
