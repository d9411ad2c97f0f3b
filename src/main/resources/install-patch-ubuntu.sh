#!/bin/sh
# Built-in script: installs the updates available to an Ubuntu endpoint (apt) within its maintenance window.
# Arguments: maintenenceStart maintenanceEnd (epoch milliseconds) coreServerIp bulkInstallEnabled
#   Waits for the window's start and starts no update after its end; bulkInstallEnabled true installs all updates
#   in one run, otherwise one package at a time. apt's own output goes to /var/log/patch-updater.log.
# Prints {"Installations":[{"UpdateId","status","Packages","endTime"}]}, status installed or install_fail.
# Exit codes: 0 no errors, 1 general error (an update failed, or the window is over), 95 unsupported OS.
. /etc/os-release 2>/dev/null
[ "$ID" = "ubuntu" ] && command -v apt-get >/dev/null 2>&1 || exit 95
export DEBIAN_FRONTEND=noninteractive
log=/var/log/patch-updater.log
eval bulk=\${$#}
now() { echo "$(date +%s)000"; }
case "$1" in [0-9]*) [ "$(now)" -lt "$1" ] && sleep $(( ($1 - $(now)) / 1000 )) ;; esac
open() { case "$1" in [0-9]*) [ "$(now)" -le "$1" ] ;; *) true ;; esac; }
open "$2" || { echo "The maintenance window is over"; exit 1; }
updates=$(apt-get -s -o Debug::NoLocking=1 dist-upgrade 2>/dev/null) || exit 1
updates=$(echo "$updates" | awk '/^Inst / { v = $4; sub(/^\(/, "", v); print $2, v }')
if [ "$bulk" = "true" ] && [ -n "$updates" ]; then
    apt-get -y -q -o Dpkg::Options::=--force-confold dist-upgrade >> $log 2>&1
fi
result=0 sep=
printf '{"Installations":['
for pkg in $(echo "$updates" | awk '{ print $1 "=" $2 }'); do
    name=${pkg%%=*} ver=${pkg#*=}
    if [ "$bulk" != "true" ]; then
        open "$2" || break
        apt-get -y -q -o Dpkg::Options::=--force-confold install --only-upgrade "$pkg" >> $log 2>&1
    fi
    [ "$(dpkg-query -W -f '${Version}' "$name" 2>/dev/null)" = "$ver" ] && status=installed || { status=install_fail; result=1; }
    printf '%s{"UpdateId":"%s_%s","status":"%s","Packages":"%s;%s","endTime":"%s"}' "$sep" "$name" "$ver" $status "$name" "$ver" "$(date '+%Y-%m-%d %H:%M:%S')"
    sep=,
done
echo ']}'
exit $result
