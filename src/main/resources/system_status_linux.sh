#!/bin/sh
# Built-in script: prints a Linux endpoint's system status (host, system, kernel, uptime, load, memory, root
# disk, pending reboot, failed services) and, given a Location, copies it there as a file: a local folder, or
# [host:]folder reached over scp as Username with Password.
# Arguments: [Location [Username [Password]]] (empty values are left out of the command line), or Name=value pairs.
# Exit codes: 0 no errors, 1 general error.
loc=$1 user=$2 pass=$3
for a; do case "$a" in Location=*) loc=${a#*=} ;; Username=*) user=${a#*=} ;; Password=*) pass=${a#*=} ;; esac; done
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
. /etc/os-release 2>/dev/null
status=system_status_$(hostname)_$(date +%Y%m%d%H%M%S).txt
{
    echo "Host: $(hostname)"
    echo "System: ${PRETTY_NAME:-$(uname -s)}"
    echo "Kernel: $(uname -r)"
    echo "Uptime: $(uptime -p 2>/dev/null || uptime)"
    echo "Load: $(cut -d' ' -f1-3 /proc/loadavg)"
    free -m | awk '/^Mem:/ { print "Memory: " $3 " MB used of " $2 " MB" }'
    df -P / | awk 'NR == 2 { print "Root disk: " $5 " used, " int($4 / 1024) " MB free" }'
    [ -f /var/run/reboot-required ] && echo "Reboot required: yes" || echo "Reboot required: no"
    [ -d /run/systemd/system ] && echo "Failed services: $(systemctl --failed --no-legend --plain | awk '{ printf "%s ", $1 }')"
} > "$status"
cat "$status"
if [ -n "$loc" ]; then
    send "$status" || { echo "Copying $status to $loc failed"; rm -f "$status"; exit 1; }
    echo "Status copied to $loc/$status"
fi
rm -f "$status"
exit 0
