#!/bin/sh
# Built-in script: collects the patching readiness data of a Red Hat family (yum/dnf) or SUSE (zypper) endpoint:
# whether it has a subscription (subscription-manager, SUSEConnect) and its enabled repositories with the number
# of packages each holds and whether its metadata carries update information (advisories).
# Prints {"status":"OK","hasSubscription","repositories":[{"repoId","enabled","numPackages","hasUpdateInfo"}]},
# or {"status":"ERROR","errorDetails"}.
# Exit codes: 0 no errors, 1 general error.
sub=null
if command -v subscription-manager >/dev/null 2>&1; then
    subscription-manager status >/dev/null 2>&1 && sub=true || sub=false
elif command -v SUSEConnect >/dev/null 2>&1; then
    SUSEConnect --status 2>/dev/null | grep -q '"status":"Registered"' && sub=true || sub=false
fi
if command -v dnf >/dev/null 2>&1 || command -v yum >/dev/null 2>&1; then
    pm=$(command -v dnf || command -v yum)
    repos=$($pm -q -v repolist enabled 2>/dev/null | awk -F' *: *' '/^Repo-id/ { id = $2; sub(/\/.*/, "", id) }
        /^Repo-pkgs/ { gsub(/,/, "", $2); print id, $2 }')
    info() { ls -d /var/cache/dnf/"$1"-*/repodata/*updateinfo* /var/cache/yum/*/*/"$1"/*updateinfo* >/dev/null 2>&1; }
elif command -v zypper >/dev/null 2>&1; then
    repos=$(zypper -q -n --no-refresh lr -E 2>/dev/null | awk -F' *[|] *' 'NR > 2 { print $2 }' | while read -r id; do
        echo "$id $(zypper -q -n --no-refresh pa -r "$id" 2>/dev/null | grep -c '^[^S-]')"; done)
    info() { ls /var/cache/zypp/raw/"$1"/repodata/*updateinfo* >/dev/null 2>&1; }
else
    echo '{"status":"ERROR","errorDetails":"No yum, dnf or zypper was found"}'
    exit 1
fi
printf '{"status":"OK","hasSubscription":%s,"repositories":[' $sub
sep=
echo "$repos" | while read -r id count; do
    [ -n "$id" ] || continue
    info "$id" && upd=true || upd=false
    printf '%s{"repoId":"%s","enabled":true,"numPackages":%d,"hasUpdateInfo":%s}' "$sep" "$id" "${count:-0}" $upd
    sep=,
done
echo ']}'
