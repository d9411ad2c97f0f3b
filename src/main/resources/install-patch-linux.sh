#!/bin/sh
# Built-in script: installs the updates available to a Red Hat family (yum/dnf) or SUSE (zypper) endpoint within
# its maintenance window.
# Arguments: maintenenceStart maintenanceEnd (epoch milliseconds) coreServerIp bulkInstallEnabled
#   Waits for the window's start and starts no update after its end; bulkInstallEnabled true installs all updates
#   in one run, otherwise one package at a time. The package manager's output goes to /var/log/patch-updater.log.
# Prints {"Installations":[{"UpdateId","status","Packages","endTime"}]}, status installed or install_fail.
# Exit codes: 0 no errors, 1 general error (an update failed, or the window is over), 95 unsupported OS.
[ "$(uname -s)" = "Linux" ] || exit 95
if command -v dnf >/dev/null 2>&1; then pm=dnf; elif command -v yum >/dev/null 2>&1; then pm=yum
elif command -v zypper >/dev/null 2>&1; then pm=zypper; else exit 95; fi
log=/var/log/patch-updater.log
eval bulk=\${$#}
now() { echo "$(date +%s)000"; }
case "$1" in [0-9]*) [ "$(now)" -lt "$1" ] && sleep $(( ($1 - $(now)) / 1000 )) ;; esac
open() { case "$1" in [0-9]*) [ "$(now)" -le "$1" ] ;; *) true ;; esac; }
open "$2" || { echo "The maintenance window is over"; exit 1; }
if [ $pm = zypper ]; then
    updates=$(zypper -q -n list-updates 2>/dev/null) || exit 1
    updates=$(echo "$updates" | awk -F'|' 'NR > 2 && NF >= 6 { gsub(/ /, ""); print $3 "." $6, $5 }')
else
    updates=$($pm -q check-update 2>/dev/null)
    [ $? -eq 1 ] && exit 1
    updates=$(echo "$updates" | awk 'NF == 3 && $1 ~ /\./ { print $1, $2 }')
fi
if [ "$bulk" = "true" ] && [ -n "$updates" ]; then
    if [ $pm = zypper ]; then zypper -n update; else $pm -y update; fi >> $log 2>&1
fi
result=0 sep=
printf '{"Installations":['
for pkg in $(echo "$updates" | awk '{ print $1 "=" $2 }'); do
    name=${pkg%%=*} ver=${pkg#*=}
    if [ "$bulk" != "true" ]; then
        open "$2" || break
        if [ $pm = zypper ]; then zypper -n update "${name%.*}"; else $pm -y update "$name"; fi >> $log 2>&1
    fi
    [ "$(rpm -q --qf '%{VERSION}-%{RELEASE}\n' "$name" 2>/dev/null | tail -n 1)" = "${ver#*:}" ] && status=installed || { status=install_fail; result=1; }
    printf '%s{"UpdateId":"%s-%s","status":"%s","Packages":"%s;%s","endTime":"%s"}' "$sep" "$name" "$ver" $status "${name%.*}" "$ver" "$(date '+%Y-%m-%d %H:%M:%S')"
    sep=,
done
echo ']}'
exit $result
