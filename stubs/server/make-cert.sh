#!/bin/sh
# Makes the platform replacement's self-signed certificate (stands in for the platforms' own):
# <dir>/replacement.jks holds the key (password changeit), <dir>/replacement-trust.jks trusts it.
# Usage: sh stubs/server/make-cert.sh [dir]   (default: target)
set -e
dir=${1:-target}
mkdir -p "$dir"
ks="$dir/replacement.jks"
ts="$dir/replacement-trust.jks"
san="dns:localhost,ip:127.0.0.1,dns:api.vk.com,dns:oauth.vk.com,dns:www.googleapis.com,dns:youtube.googleapis.com"
san="$san,dns:oauth2.googleapis.com,dns:accounts.google.com,dns:www.donationalerts.ru,dns:www.donationalerts.com"
san="$san,dns:www.widget.donationalerts.com"
# made before for the same host names: keep it
[ -f "$ks" ] && [ -f "$ts" ] && [ "$(cat "$dir/replacement.san" 2>/dev/null)" = "$san" ] && exit 0
rm -f "$ks" "$ts" "$dir/replacement.cer"
keytool -genkeypair -storetype JKS -keystore "$ks" -storepass changeit -keypass changeit -alias replacement \
    -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=localhost, O=Platform replacement" -ext "SAN=$san" >/dev/null 2>&1
keytool -exportcert -rfc -keystore "$ks" -storepass changeit -alias replacement -file "$dir/replacement.cer" >/dev/null 2>&1
keytool -importcert -noprompt -storetype JKS -keystore "$ts" -storepass changeit -alias replacement \
    -file "$dir/replacement.cer" >/dev/null 2>&1
echo "$san" > "$dir/replacement.san"
