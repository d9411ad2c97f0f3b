#!/bin/sh
# Built-in script: lists the updates available to a Red Hat family (yum/dnf) or SUSE (zypper) endpoint.
# Arguments: ForceRun OsPreDownloadUpdates UnixUseSubscription CronExpression
#   ForceRun true refreshes the repositories' metadata first; OsPreDownloadUpdates true downloads the updates'
#   packages without installing them; UnixUseSubscription true refreshes the subscription (subscription-manager)
#   first; a CronExpression schedules the scan on the endpoint (/etc/cron.d), refreshing, into the updater log.
# Prints {"Updates":[{"UpdateId","InstallId","Title","Product","Category","Installed"}]}.
# Exit codes: 0 no errors, 1 general error, 95 unsupported OS.
[ "$(uname -s)" = "Linux" ] || exit 95
if command -v dnf >/dev/null 2>&1; then pm=dnf; elif command -v yum >/dev/null 2>&1; then pm=yum
elif command -v zypper >/dev/null 2>&1; then pm=zypper; else exit 95; fi
if [ "$3" = "true" ] && command -v subscription-manager >/dev/null 2>&1; then
    subscription-manager refresh >/dev/null 2>&1 || echo "Subscription refresh failed" >&2
fi
if [ "$1" = "true" ]; then
    if [ $pm = zypper ]; then zypper -q -n refresh; else $pm -q -y makecache; fi >/dev/null 2>&1 || echo "Metadata refresh failed" >&2
fi
if [ "$2" = "true" ]; then
    if [ $pm = zypper ]; then zypper -q -n update -d; else $pm -q -y update --downloadonly; fi >/dev/null 2>&1 || echo "Download of updates failed" >&2
fi
if [ -n "$4" ]; then
    install -D -m 755 "$0" /usr/local/lib/patch-updater/linux_updates_scan.sh \
        && echo "$4 root /usr/local/lib/patch-updater/linux_updates_scan.sh true $2 $3 >> /var/log/patch-updater.log 2>&1" > /etc/cron.d/patch-updater \
        || echo "Scheduling the scan failed" >&2
fi
if [ $pm = zypper ]; then
    # table: S | Repository | Name | Current Version | Available Version | Arch
    updates=$(zypper -q -n --no-refresh list-updates 2>/dev/null) || exit 1
    updates=$(echo "$updates" | awk -F'|' 'NR > 2 && NF >= 6 { gsub(/ /, ""); print $3 "." $6, $5, $2 }')
else
    updates=$($pm -q check-update 2>/dev/null)
    [ $? -eq 1 ] && exit 1
fi
echo "$updates" | awk 'BEGIN { printf "{\"Updates\":[" }
NF == 3 && $1 ~ /\./ { name = $1; sub(/\.[^.]*$/, "", name)
    printf "%s{\"UpdateId\":\"%s-%s\",\"InstallId\":\"%s\",\"Title\":\"%s %s\",\"Product\":\"%s\",\"Category\":\"Updates\",\"Installed\":false}", n++ ? "," : "", $1, $2, $1, $1, $2, name }
END { print "]}" }'
exit 0
