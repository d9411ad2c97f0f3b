#!/bin/ksh
# Built-in script: starts or stops a service on a Solaris endpoint (SMF: svcadm enable or disable, temporarily, and
# waits for the service to reach its state).
# Arguments: ServiceName ActionName (start or stop), or ServiceName=... ActionName=...
# Exit codes: 0 no errors, 1 general error (unknown action or service, or the action failed).
name=$1 action=$2
for a; do case "$a" in ServiceName=*) name=${a#*=} ;; ActionName=*) action=${a#*=} ;; esac; done
set -- "$name" "$action"
case "$2" in start) op=enable ;; stop) op=disable ;; *) echo "Action must be start or stop: $2"; exit 1 ;; esac
[ -n "$1" ] || { echo "Service name is required"; exit 1; }
svcadm $op -s -t "$1" || exit 1
svcs -H -o state,fmri "$1"
echo "Service $1: $2 done"
exit 0
