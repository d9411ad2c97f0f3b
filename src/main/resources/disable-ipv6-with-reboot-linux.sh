#!/bin/sh
# Built-in script: disables IPv6 on a Red Hat family endpoint (kernel argument ipv6.disable=1 through grubby, and
# the sysctl settings) and reboots it one minute later so that the connector reports the result first.
# Exit codes: 0 rebooting, 1 general error.
command -v grubby >/dev/null 2>&1 || { echo "grubby was not found"; exit 1; }
grubby --update-kernel=ALL --args=ipv6.disable=1 || exit 1
printf 'net.ipv6.conf.all.disable_ipv6 = 1\nnet.ipv6.conf.default.disable_ipv6 = 1\n' > /etc/sysctl.d/90-disable-ipv6.conf || exit 1
echo "IPv6 disabled, rebooting"
shutdown -r +1 "Restart to disable IPv6" || exit 1
exit 0
