#!/bin/sh
# Built-in script: prints, for each update available to a CentOS endpoint (yum/dnf), the installed and the
# available epoch:version-release, marking the updates whose epoch changes.
# Exit codes: 0 no errors, 1 general error, 95 unsupported OS.
pm=$(command -v dnf || command -v yum) || exit 95
updates=$($pm -q check-update 2>/dev/null)
[ $? -eq 1 ] && exit 1
echo "$updates" | awk 'NF == 3 && $1 ~ /\./ { print $1, $2 }' | while read -r name ver; do
    case "$ver" in *:*) ;; *) ver=0:$ver ;; esac
    inst=$(rpm -q --qf '%{EPOCHNUM}:%{VERSION}-%{RELEASE}\n' "$name" 2>/dev/null | tail -n 1)
    [ "${inst%%:*}" = "${ver%%:*}" ] && mark= || mark=" (epoch changes)"
    echo "$name installed $inst available $ver$mark"
done
exit 0
