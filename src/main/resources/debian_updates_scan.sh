#!/bin/sh
# Built-in script: lists the updates available to a Debian endpoint from its apt package index.
# Arguments: ForceRun OsPreDownloadUpdates UnixUseSubscription CronExpression
#   ForceRun true refreshes the package index first (apt-get update); OsPreDownloadUpdates true downloads
#   the updates' packages without installing them; UnixUseSubscription has no meaning on Debian;
#   a CronExpression schedules the scan on the endpoint (/etc/cron.d), refreshing the index, into the updater log.
# Prints {"Updates":[{"UpdateId","InstallId","Title","Product","Category","Installed"}]}.
# Exit codes: 0 no errors, 1 general error, 95 unsupported OS.
. /etc/os-release 2>/dev/null
[ "$ID" = "debian" ] && command -v apt-get >/dev/null 2>&1 || exit 95
if [ "$1" = "true" ]; then
    apt-get -qq update >/dev/null 2>&1 || echo "Package index refresh failed" >&2
fi
if [ "$2" = "true" ]; then
    apt-get -qq -d -y dist-upgrade >/dev/null 2>&1 || echo "Download of updates failed" >&2
fi
if [ -n "$4" ]; then
    install -D -m 755 "$0" /usr/local/lib/patch-updater/debian_updates_scan.sh \
        && echo "$4 root /usr/local/lib/patch-updater/debian_updates_scan.sh true $2 $3 >> /var/log/patch-updater.log 2>&1" > /etc/cron.d/patch-updater \
        || echo "Scheduling the scan failed" >&2
fi
updates=$(apt-get -s -o Debug::NoLocking=1 dist-upgrade 2>/dev/null) || exit 1
echo "$updates" | awk 'BEGIN { printf "{\"Updates\":[" }
/^Inst / { v = $4; sub(/^\(/, "", v); cat = ($5 ~ /-security/) ? "Security Updates" : "Updates"
    printf "%s{\"UpdateId\":\"%s_%s\",\"InstallId\":\"%s=%s\",\"Title\":\"%s %s\",\"Product\":\"%s\",\"Category\":\"%s\",\"Installed\":false}", n++ ? "," : "", $2, v, $2, v, $2, v, $2, cat }
END { print "]}" }'
exit 0
