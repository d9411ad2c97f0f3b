#!/bin/sh
# Built-in script: checks whether a Linux endpoint needs a reboot for its installed updates, without rebooting.
# Exit codes: 0 restart required, 10 no restart required, 1 general error, 95 unsupported OS.
[ "$(uname -s)" = "Linux" ] || exit 95
needed=1
if [ -f /var/run/reboot-required ]; then
    needed=0
    [ -f /var/run/reboot-required.pkgs ] && cat /var/run/reboot-required.pkgs
elif command -v needs-restarting >/dev/null 2>&1; then
    needs-restarting -r
    [ $? -eq 1 ] && needed=0
elif command -v zypper >/dev/null 2>&1; then
    zypper needs-rebooting >/dev/null 2>&1
    [ $? -eq 102 ] && needed=0
fi
[ $needed -eq 0 ] || { echo "No restart required"; exit 10; }
echo "Restart required"
exit 0
