#!/bin/sh
# Built-in script: runs the endpoint readiness checks for patching on a Linux endpoint and prints one line per
# check: package manager, administrator rights, free disk space, package manager not locked or broken, enabled
# repositories and a pending reboot.
# Exit codes: 0 every check passed, 1 a check failed.
failed=0
check() { if eval "$2" >/dev/null 2>&1; then echo "PASS: $1"; else echo "FAIL: $1"; failed=1; fi; }
. /etc/os-release 2>/dev/null
echo "System: ${PRETTY_NAME:-$(uname -s)}"
pm=$(for p in apt-get dnf yum zypper; do command -v $p >/dev/null 2>&1 && echo $p && break; done)
check "package manager found (${pm:-none})" '[ -n "$pm" ]'
check "administrator rights (root or sudo without password)" '[ "$(id -u)" -eq 0 ] || sudo -n true'
for dir in / /var /tmp; do
    check "at least 1GB free on $dir" '[ "$(df -Pk $dir | awk "NR == 2 { print \$4 }")" -ge 1048576 ]'
done
case $pm in
apt-get) check "package database consistent and unlocked" 'apt-get check'
    check "enabled repositories" '[ -n "$(apt-get indextargets "Created-By: Packages")" ]' ;;
dnf|yum) check "package database readable" 'rpm -q rpm'
    check "enabled repositories" '$pm -q repolist enabled | grep -q .' ;;
zypper) check "package database readable" 'rpm -q rpm'
    check "enabled repositories" 'zypper -q -n --no-refresh lr -E' ;;
esac
check "no reboot pending" '[ ! -f /var/run/reboot-required ]'
exit $failed
