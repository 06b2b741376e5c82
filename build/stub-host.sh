#!/usr/bin/env bash
# The setting that points the app at this machine: a hosts file mapping the backend, Stripe's and the
# crash webhook's names to the loopback address, and a self-signed certificate for those names that the
# stub server (stubs/server) serves and the test JVM trusts. Both are made under target/.
set -euo pipefail
cd "$(dirname "$0")/../target"
names="api.shop.example api.stripe.com hooks.slack.com"
echo "127.0.0.1 $names" > hosts
if [ ! -f stub-server.p12 ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore stub-server.p12 -storepass changeit -dname CN=api.shop.example \
    -ext SAN=dns:api.shop.example,dns:api.stripe.com,dns:hooks.slack.com
  keytool -exportcert -alias stub -keystore stub-server.p12 -storepass changeit -file stub.cer
  rm -f stub-trust.p12
  keytool -importcert -noprompt -alias stub -file stub.cer -storetype PKCS12 -keystore stub-trust.p12 -storepass changeit
fi
