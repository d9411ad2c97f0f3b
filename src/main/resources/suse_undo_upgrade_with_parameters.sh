#!/bin/sh
# Built-in script: undoes a service pack upgrade of a SUSE Linux Enterprise endpoint: rolls the system back to the
# snapper snapshot taken before it (the number kept in /var/lib/patch-updater/sp-upgrade.snapshot, or the one
# given) and has the product registration reverted (SUSEConnect --rollback) at the next start, on the rolled-back
# system. A restart completes the rollback.
# Arguments (optional): the number of the snapshot to roll back to.
# Exit codes: 0 rolled back, 1 general error, 95 unsupported OS.
[ -f /etc/os-release ] && grep -q '^ID="*sle' /etc/os-release || exit 95
command -v snapper >/dev/null 2>&1 || { echo "No snapper on this endpoint: nothing to roll back to"; exit 1; }
snapshot=${1:-$(cat /var/lib/patch-updater/sp-upgrade.snapshot 2>/dev/null)}
[ -n "$snapshot" ] || { echo "No snapshot of a service pack upgrade was found"; exit 1; }
snapper rollback "$snapshot" || exit 1
if command -v SUSEConnect >/dev/null 2>&1; then
    # root's crontab lives under /var, which the rollback keeps; the entry removes itself after running once
    { crontab -l 2>/dev/null | grep -v 'SUSEConnect --rollback'
      echo "@reboot SUSEConnect --rollback >> /var/log/patch-updater.log 2>&1; crontab -l | grep -v 'SUSEConnect --rollback' | crontab -"
    } | crontab - || echo "Scheduling the registration rollback failed" >&2
fi
rm -f /var/lib/patch-updater/sp-upgrade.snapshot
echo "Rolled back to snapshot $snapshot; restart the endpoint to complete it"
exit 0
