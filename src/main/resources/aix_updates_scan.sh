#!/bin/ksh
# Built-in script: lists the fixes (APARs, technology levels, service packs) of an AIX endpoint: those its
# installed filesets know of, and those in its update source /usr/sys/inst.images (where SUMA downloads),
# each marked installed when all of its filesets are installed at the fix's level.
# Arguments: ForceRun OsPreDownloadUpdates UnixUseSubscription CronExpression
#   OsPreDownloadUpdates true downloads the latest updates into the update source first (suma); a CronExpression
#   schedules the scan on the endpoint (root's crontab) into the updater log; ForceRun and UnixUseSubscription are
#   not used on AIX.
# Prints {"Updates":[{"UpdateId","InstallId","Title","Product","Category","Installed"}]}.
# Exit codes: 0 no errors, 1 general error, 95 unsupported OS.
[ "$(uname -s)" = "AIX" ] || exit 95
src=/usr/sys/inst.images
if [ "$2" = "true" ]; then
    suma -x -a RqType=Latest -a Action=Download -a DLTarget=$src >/dev/null 2>&1 || echo "Download of updates failed" >&2
fi
if [ -n "$4" ]; then
    mkdir -p /usr/local/lib/patch-updater && cp "$0" /usr/local/lib/patch-updater/aix_updates_scan.sh \
        && chmod 755 /usr/local/lib/patch-updater/aix_updates_scan.sh \
        && { crontab -l 2>/dev/null | grep -v aix_updates_scan.sh
             echo "$4 /usr/local/lib/patch-updater/aix_updates_scan.sh false $2 $3 >> /var/log/patch-updater.log 2>&1"; } > /tmp/aix_scan.cron \
        && crontab /tmp/aix_scan.cron || echo "Scheduling the scan failed" >&2
    rm -f /tmp/aix_scan.cron
fi
fixes=$(instfix -icq 2>/dev/null) || exit 1
available=$([ -d $src ] && instfix -T -d $src 2>/dev/null)
{ echo "$fixes"; echo "$available" | sed 's/^/SRC:/'; } | awk -F: '
/^#/ || NF == 0 { next }
$1 == "SRC" { if (!($2 in seen)) { seen[$2] = 1; order[n++] = $2 } next }
{ if (!($1 in seen)) { seen[$1] = 1; order[n++] = $1 }
  if ($5 == "-" || $5 == "!") missing[$1] = 1; known[$1] = 1; if ($6 != "") title[$1] = $6 }
END { printf "{\"Updates\":["
  for (i = 0; i < n; i++) { k = order[i]; t = (k in title) ? title[k] : k; gsub(/["\\]/, "", t)
    cat = (k ~ /_AIX_ML$/) ? "Technology Level" : (k ~ /-[0-9]+_SP$/) ? "Service Pack" : "Fix"
    printf "%s{\"UpdateId\":\"%s\",\"InstallId\":\"%s\",\"Title\":\"%s\",\"Product\":\"AIX\",\"Category\":\"%s\",\"Installed\":%s}", \
        i ? "," : "", k, k, t, cat, ((k in known) && !(k in missing)) ? "true" : "false" }
  print "]}" }'
exit 0
