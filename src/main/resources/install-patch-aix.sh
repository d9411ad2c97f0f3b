#!/bin/ksh
# Built-in script: installs the given fixes (APARs, technology levels, service packs) on an AIX endpoint from its
# update source /usr/sys/inst.images within the maintenance window.
# Arguments: maintenenceStart maintenanceEnd (epoch milliseconds, 0 for none) coreServerIp (not used). The fixes to
#   install come in the task's data file, a JSON file next to this script holding an array of fix ids (the scan's
#   UpdateId). installp's output goes to /var/log/patch-updater.log.
# Prints {"Installations":[{"UpdateId","status","endTime"}]}, status installed, already_installed, install_fail or
#   timeout.
# Exit codes: 0 no errors, 1 general error (none given, or one failed or was past the window), 95 unsupported OS.
[ "$(uname -s)" = "AIX" ] || exit 95
src=/usr/sys/inst.images
log=/var/log/patch-updater.log
now() { perl -e 'print time'; }
start=${1%???} end=${2%???}
done_() { instfix -ik "$1" 2>/dev/null | grep -q '^ *All filesets for'; }
file=$(ls "$(dirname "$0")"/*.json 2>/dev/null | head -n 1)
fixes=$([ -n "$file" ] && tr -d '\133\135"\r\n' < "$file" | tr ',' ' ')
[ -n "$(echo $fixes)" ] || { echo "No fixes to install were given"; exit 1; }
case "$start" in [1-9]*) [ "$(now)" -lt "$start" ] && sleep $((start - $(now))) ;; esac
result=0 sep=
printf '{"Installations":['
for fix in $fixes; do
    if done_ "$fix"; then status=already_installed
    elif [ "${end:-0}" -gt 0 ] && [ "$(now)" -gt "$end" ]; then status=timeout
    else
        instfix -k "$fix" -d $src >> $log 2>&1
        if done_ "$fix"; then status=installed; else status=install_fail; fi
    fi
    case $status in install_fail|timeout) result=1 ;; esac
    printf '%s{"UpdateId":"%s","status":"%s","endTime":"%s"}' "$sep" "$fix" $status "$(date '+%Y-%m-%d %H:%M:%S')"
    sep=,
done
echo ']}'
exit $result
