#!/usr/bin/env bash
# Starts the speech web service stand-in (tts_server.py) on 127.0.0.1:PORT (default 8443), with a
# certificate of its own for the service's host and a Java trust store holding it, both made under
# target/tts/. It prints the JVM options that point the app at it.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-8443}
dir="$here/../../target/tts"
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)
if [ ! -f "$dir/truststore.jks" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=fanyi.baidu.com" \
    -addext "subjectAltName=DNS:fanyi.baidu.com" -keyout "$dir/key.pem" -out "$dir/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias tts -file "$dir/cert.pem" -keystore "$dir/truststore.jks" -storepass changeit >/dev/null 2>&1
fi
echo "-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$port -Djavax.net.ssl.trustStore=$dir/truststore.jks -Djavax.net.ssl.trustStorePassword=changeit"
exec python3 "$here/tts_server.py" "$port" "$dir/cert.pem" "$dir/key.pem"
