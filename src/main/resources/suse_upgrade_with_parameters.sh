#!/bin/sh
# Built-in script: upgrades a SUSE Linux Enterprise endpoint to its next service pack with zypper migration, after
# a snapper snapshot to undo it with (its number is kept in /var/lib/patch-updater/sp-upgrade.snapshot).
# Arguments (optional): the number of the migration target zypper migration offers (1, the first, by default).
# zypper's output goes to /var/log/patch-updater.log. A restart completes the upgrade.
# Exit codes: 0 upgraded, 1 general error, 95 unsupported OS.
[ -f /etc/os-release ] && grep -q '^ID="*sle' /etc/os-release || exit 95
command -v zypper >/dev/null 2>&1 || exit 95
log=/var/log/patch-updater.log
grep '^VERSION=' /etc/os-release
if command -v snapper >/dev/null 2>&1; then
    mkdir -p /var/lib/patch-updater
    snapper create --type single --cleanup-algorithm number --print-number \
        --description "before service pack upgrade" > /var/lib/patch-updater/sp-upgrade.snapshot || exit 1
    echo "Snapshot $(cat /var/lib/patch-updater/sp-upgrade.snapshot) created"
fi
zypper -n refresh >> $log 2>&1
zypper -n migration --migration "${1:-1}" --auto-agree-with-licenses >> $log 2>&1 || { echo "Migration failed, see $log"; exit 1; }
echo "Service pack upgrade done; restart the endpoint to complete it"
exit 0
