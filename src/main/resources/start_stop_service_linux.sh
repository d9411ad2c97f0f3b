#!/bin/sh
# Built-in script: starts or stops a service on a Linux endpoint (systemd where it runs, else the service command).
# Arguments: ServiceName ActionName (start or stop), or ServiceName=... ActionName=...
# Exit codes: 0 no errors, 1 general error (unknown action or service, or the action failed).
name=$1 action=$2
for a; do case "$a" in ServiceName=*) name=${a#*=} ;; ActionName=*) action=${a#*=} ;; esac; done
set -- "$name" "$action"
case "$2" in start|stop) ;; *) echo "Action must be start or stop: $2"; exit 1 ;; esac
[ -n "$1" ] || { echo "Service name is required"; exit 1; }
if [ -d /run/systemd/system ]; then
    systemctl "$2" "$1" || exit 1
    systemctl --no-pager status "$1" | head -n 3
else
    service "$1" "$2" || exit 1
fi
echo "Service $1: $2 done"
exit 0
