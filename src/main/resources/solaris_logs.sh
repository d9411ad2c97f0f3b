#!/bin/ksh
# Built-in script: gathers a Solaris endpoint's system messages, IPS (pkg) history and logs, SMF service problems
# and the patch updater log into one archive and copies it to the Location: a local folder, or [host:]folder
# reached over scp as Username with Password.
# Arguments: [[Password] Username] Location (empty values are left out of the command line), or Name=value pairs.
# Exit codes: 0 no errors, 1 general error.
for a; do case "$a" in Password=*) pass=${a#*=} ;; Username=*) user=${a#*=} ;; Location=*) loc=${a#*=} ;; esac; done
if [ -z "$loc" ] && [ $# -gt 0 ]; then
    case $# in 3) pass=$1 user=$2 ;; 2) user=$1 ;; esac
    eval loc=\${$#}
fi
[ -n "$loc" ] || { echo "Location is required"; exit 1; }
dir=solaris_logs_$(hostname)_$(date +%Y%m%d%H%M%S)
mkdir -p "$dir" || exit 1
for f in /var/adm/messages* /var/pkg/history /var/log/patch-updater.log*; do
    [ -e "$f" ] && cp -r "$f" "$dir"/
done
command -v pkg >/dev/null 2>&1 && pkg history -l > "$dir"/pkg-history.txt 2>&1
svcs -xv > "$dir"/svcs-xv.txt 2>&1
tar -cf - "$dir" | gzip > "$dir.tar.gz" && rm -rf "$dir" || exit 1
send() {
    case "$loc" in
    *:*) dest=${user:+$user@}$loc
        if [ -n "$pass" ]; then
            printf '#!/bin/sh\necho "$SCP_PASSWORD"\n' > ./askpass && chmod 700 ./askpass
            SCP_PASSWORD=$pass SSH_ASKPASS=$PWD/askpass SSH_ASKPASS_REQUIRE=force DISPLAY=none scp -o StrictHostKeyChecking=no "$1" "$dest" < /dev/null
            ok=$?; rm -f ./askpass; return $ok
        fi
        scp -o BatchMode=yes -o StrictHostKeyChecking=no "$1" "$dest" ;;
    *) mkdir -p "$loc" && cp "$1" "$loc"/ ;;
    esac
}
send "$dir.tar.gz" || { echo "Copying $dir.tar.gz to $loc failed"; exit 1; }
rm -f "$dir.tar.gz"
echo "Logs copied to $loc/$dir.tar.gz"
exit 0
