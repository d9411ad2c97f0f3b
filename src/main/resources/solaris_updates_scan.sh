#!/bin/ksh
# Built-in script: lists the package updates available to a Solaris 11 endpoint from its IPS publishers.
# Arguments: ForceRun OsPreDownloadUpdates UnixUseSubscription CronExpression
#   ForceRun true refreshes the publishers' catalogs first; a CronExpression schedules the scan on the endpoint
#   (root's crontab), refreshing, into the updater log; OsPreDownloadUpdates and UnixUseSubscription are not used
#   on Solaris.
# Prints {"Updates":[{"UpdateId","InstallId","Title","Product","Category","Installed"}]}.
# Exit codes: 0 no errors, 1 general error, 95 unsupported OS (no IPS, e.g. Solaris 10).
[ "$(uname -s)" = "SunOS" ] && command -v pkg >/dev/null 2>&1 || exit 95
if [ "$1" = "true" ]; then
    pkg refresh >/dev/null 2>&1 || echo "Catalog refresh failed" >&2
fi
if [ -n "$4" ]; then
    mkdir -p /usr/local/lib/patch-updater && cp "$0" /usr/local/lib/patch-updater/solaris_updates_scan.sh \
        && chmod 755 /usr/local/lib/patch-updater/solaris_updates_scan.sh \
        && { crontab -l 2>/dev/null | grep -v solaris_updates_scan.sh
             echo "$4 /usr/local/lib/patch-updater/solaris_updates_scan.sh true $2 $3 >> /var/log/patch-updater.log 2>&1"; } > /tmp/solaris_scan.cron \
        && crontab /tmp/solaris_scan.cron || echo "Scheduling the scan failed" >&2
    rm -f /tmp/solaris_scan.cron
fi
# installed packages with a newer version (pkg list -u), then that newest version (pkg list -n): name version flags
names=$(pkg list -Hu 2>/dev/null | awk '{ print $1 }')
updates=$([ -n "$names" ] && pkg list -Hn $names 2>/dev/null)
echo "$updates" | awk 'BEGIN { printf "{\"Updates\":[" }
NF >= 2 { printf "%s{\"UpdateId\":\"%s@%s\",\"InstallId\":\"%s\",\"Title\":\"%s %s\",\"Product\":\"%s\",\"Category\":\"Updates\",\"Installed\":false}", n++ ? "," : "", $1, $2, $1, $1, $2, $1 }
END { print "]}" }'
exit 0
