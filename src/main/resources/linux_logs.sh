#!/bin/sh
# Built-in script: gathers a Linux endpoint's system, package manager and patch updater logs (with the journal
# and kernel messages) into one archive and copies it to the Location: a local folder, or [host:]folder reached
# over scp as Username with Password.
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
dir=linux_logs_$(hostname)_$(date +%Y%m%d%H%M%S)
mkdir -p "$dir" || exit 1
for f in /var/log/syslog* /var/log/messages* /var/log/dpkg.log* /var/log/apt /var/log/yum.log* /var/log/dnf*.log \
         /var/log/zypp /var/log/patch-updater.log* /var/log/boot.log; do
    [ -e "$f" ] && cp -r "$f" "$dir"/
done
command -v journalctl >/dev/null 2>&1 && journalctl -n 10000 --no-pager > "$dir"/journal.txt 2>&1
dmesg > "$dir"/dmesg.txt 2>&1
tar -czf "$dir.tar.gz" "$dir" && rm -rf "$dir" || exit 1
send "$dir.tar.gz" || { echo "Copying $dir.tar.gz to $loc failed"; exit 1; }
rm -f "$dir.tar.gz"
echo "Logs copied to $loc/$dir.tar.gz"
exit 0
