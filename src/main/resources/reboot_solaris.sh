#!/bin/ksh
# Built-in script: reboots a Solaris endpoint, one minute later so that the connector reports the result first.
# Exit codes: 0 rebooting, 1 general error.
nohup shutdown -y -g 60 -i 6 > /dev/null 2>&1 &
sleep 2
kill -0 $! 2>/dev/null || wait $! || exit 1
exit 0
