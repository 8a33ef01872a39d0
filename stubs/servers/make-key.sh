#!/usr/bin/env bash
# Makes the self-signed HTTPS key of the packages server stand-in, for packages-host.example, in a
# PKCS12 store (default target/stub-servers/keys.p12, password changeit) unless it is there. The
# tests use the same store as their trust store.
set -euo pipefail
store=${1:-target/stub-servers/keys.p12}
[ -e "$store" ] && exit 0
mkdir -p "$(dirname "$store")"
keytool -genkeypair -alias packages-host -keyalg RSA -keysize 2048 -validity 365 \
    -dname CN=packages-host.example -ext SAN=dns:packages-host.example \
    -storetype PKCS12 -keystore "$store" -storepass changeit -noprompt
