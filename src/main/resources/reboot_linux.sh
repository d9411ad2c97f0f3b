#!/bin/sh
# Built-in script: reboots a Linux endpoint, one minute later so that the connector reports the result first.
# Exit codes: 0 rebooting, 1 general error.
shutdown -r +1 "Restart requested by the patch management server" || exit 1
exit 0
