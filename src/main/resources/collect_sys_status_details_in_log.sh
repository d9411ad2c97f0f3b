#!/bin/sh
# Built-in script: writes a Linux endpoint's system status details (system, uptime and load, memory, disks,
# busiest processes, network, listening ports, failed services, recent reboots) into one log file and copies it
# to the Location: a local folder, or [host:]folder reached over scp as Username with Password.
# Arguments: [[Password] Username] Location (empty values are left out of the command line), or Name=value pairs.
# Exit codes: 0 no errors, 1 general error.
for a; do case "$a" in Password=*) pass=${a#*=} ;; Username=*) user=${a#*=} ;; Location=*) loc=${a#*=} ;; esac; done
if [ -z "$loc" ] && [ $# -gt 0 ]; then
    case $# in 3) pass=$1 user=$2 ;; 2) user=$1 ;; esac
    eval loc=\${$#}
fi
[ -n "$loc" ] || { echo "Location is required"; exit 1; }
send() {
    case "$loc" in
    *:*) dest=${user:+$user@}$loc
        if [ -n "$pass" ]; then
            printf '#!/bin/sh\necho "$SCP_PASSWORD"\n' > ./askpass && chmod 700 ./askpass
            SCP_PASSWORD=$pass SSH_ASKPASS=$PWD/askpass SSH_ASKPASS_REQUIRE=force scp -o StrictHostKeyChecking=no "$1" "$dest" < /dev/null
            ok=$?; rm -f ./askpass; return $ok
        fi
        scp -o BatchMode=yes -o StrictHostKeyChecking=no "$1" "$dest" ;;
    *) mkdir -p "$loc" && cp "$1" "$loc"/ ;;
    esac
}
log=sys_status_$(hostname)_$(date +%Y%m%d%H%M%S).log
{
    for cmd in "date" "hostname -f" "cat /etc/os-release" "uname -a" "uptime" "free -m" "df -h" "df -i" \
               "ps -eo pid,user,%cpu,%mem,etime,args --sort=-%cpu" "ip addr" "ip route" "ss -tulpn" \
               "systemctl --failed --no-pager" "last -x -n 20"; do
        echo "===== $cmd"
        $cmd 2>&1 | head -n 60
    done
} > "$log"
send "$log" || { echo "Copying $log to $loc failed"; exit 1; }
rm -f "$log"
echo "System status details copied to $loc/$log"
exit 0
