#!/bin/ksh
# Built-in script: installs the given package updates on a Solaris 11 endpoint from its IPS publishers within the
# maintenance window (pkg update, in a new boot environment when the packages need one).
# Arguments: maintenenceStart maintenanceEnd (epoch milliseconds, 0 for none) coreServerIp (not used). The updates
#   to install come in the task's data file, a JSON file next to this script holding an array of update ids (the
#   scan's UpdateId name@version, or InstallId name). pkg's output goes to /var/log/patch-updater.log.
# Prints {"Installations":[{"UpdateId","status","Packages","endTime"}]}, status installed, already_installed,
#   install_fail or timeout.
# Exit codes: 0 no errors, 1 general error (none given, or one failed or was past the window), 95 unsupported OS.
[ "$(uname -s)" = "SunOS" ] && command -v pkg >/dev/null 2>&1 || exit 95
log=/var/log/patch-updater.log
now() { perl -e 'print time'; }
start=${1%???} end=${2%???}
file=$(ls "$(dirname "$0")"/*.json 2>/dev/null | head -n 1)
ids=$([ -n "$file" ] && tr -d '\133\135"\r\n' < "$file" | tr ',' ' ')
[ -n "$(echo $ids)" ] || { echo "No updates to install were given"; exit 1; }
case "$start" in [1-9]*) [ "$(now)" -lt "$start" ] && sleep $((start - $(now))) ;; esac
if [ "${end:-0}" -gt 0 ] && [ "$(now)" -gt "$end" ]; then
    code=timeout
else
    pkg update --accept $ids >> $log 2>&1
    code=$?
fi
result=0 sep=
printf '{"Installations":['
for id in $ids; do
    case "$code" in
    timeout) status=timeout ;;
    0) status=installed ;;
    4) status=already_installed ;;
    *) pkg list -H "$id" >/dev/null 2>&1 && [ -z "$(pkg list -Hu "${id%@*}" 2>/dev/null)" ] && status=already_installed || status=install_fail ;;
    esac
    case $status in install_fail|timeout) result=1 ;; esac
    printf '%s{"UpdateId":"%s","status":"%s","Packages":"%s","endTime":"%s"}' "$sep" "$id" $status "${id%@*}" "$(date '+%Y-%m-%d %H:%M:%S')"
    sep=,
done
echo ']}'
exit $result
