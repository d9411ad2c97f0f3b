#!/bin/ksh
# Built-in script: collects the patching readiness data of a Solaris 11 endpoint: whether a publisher is reached
# with a support key and certificate (hasSubscription) and its IPS publishers with the number of packages each
# offers and whether it carries the support repository updates (the "entire" incorporation).
# Prints {"status":"OK","hasSubscription","repositories":[{"repoId","enabled","numPackages","hasUpdateInfo"}]},
# or {"status":"ERROR","errorDetails"}.
# Exit codes: 0 no errors, 1 general error.
if [ "$(uname -s)" != "SunOS" ] || ! command -v pkg >/dev/null 2>&1; then
    echo '{"status":"ERROR","errorDetails":"No IPS (pkg) on this endpoint"}'
    exit 1
fi
# pkg publisher -H -F tsv: PUBLISHER STICKY SYSPUB ENABLED TYPE STATUS URI PROXY
publishers=$(pkg publisher -H -F tsv 2>/dev/null | awk -F'\t' '{ print $1, $4 }' | sort -u)
sub=false
for pub in $(echo "$publishers" | awk '{ print $1 }'); do
    pkg publisher "$pub" 2>/dev/null | grep -q 'SSL Key: *[^ N]' && sub=true
done
printf '{"status":"OK","hasSubscription":%s,"repositories":[' $sub
sep=
echo "$publishers" | while read -r pub enabled; do
    [ -n "$pub" ] || continue
    count=$(pkg list -aH "pkg://$pub/*" 2>/dev/null | wc -l)
    pkg list -aH "pkg://$pub/entire" >/dev/null 2>&1 && upd=true || upd=false
    printf '%s{"repoId":"%s","enabled":%s,"numPackages":%d,"hasUpdateInfo":%s}' "$sep" "$pub" "$enabled" $count $upd
    sep=,
done
echo ']}'
exit 0
