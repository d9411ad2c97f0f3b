#!/bin/sh
# Built-in script: reboots a Linux endpoint when its updates require it.
# Exit codes: 0 rebooting, 10 no restart required, 1 general error, 95 unsupported OS.
[ "$(uname -s)" = "Linux" ] || exit 95
needed=1
if [ -f /var/run/reboot-required ]; then
    needed=0
elif command -v needs-restarting >/dev/null 2>&1; then
    needs-restarting -r >/dev/null 2>&1
    [ $? -eq 1 ] && needed=0
elif command -v zypper >/dev/null 2>&1; then
    zypper needs-rebooting >/dev/null 2>&1
    [ $? -eq 102 ] && needed=0
fi
[ $needed -eq 0 ] || exit 10
shutdown -r +1 "Restart required by installed updates" || exit 1
exit 0
