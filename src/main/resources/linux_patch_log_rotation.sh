#!/bin/sh
# Built-in script: configures logrotate to keep the patch updater's log (/var/log/patch-updater.log, written by
# the scheduled update scans) as 10 files of 10MB, and with StartService true starts the scheduler service (cron).
# Arguments: StartService (true or false), or StartService=true|false.
# Exit codes: 0 no errors, 1 general error, 2 service failed, 95 unsupported OS.
[ "$(uname -s)" = "Linux" ] || exit 95
set -- "${1#StartService=}"
command -v logrotate >/dev/null 2>&1 || { echo "logrotate was not found"; exit 1; }
cat > /etc/logrotate.d/patch-updater <<'CONF' || exit 1
/var/log/patch-updater.log {
    size 10M
    rotate 10
    compress
    missingok
    notifempty
}
CONF
logrotate -d /etc/logrotate.d/patch-updater >/dev/null 2>&1 || { echo "logrotate rejected the configuration"; exit 1; }
echo "Log rotation configured: /etc/logrotate.d/patch-updater"
if [ "$1" = "true" ]; then
    for svc in cron crond; do
        if [ -d /run/systemd/system ]; then
            systemctl cat $svc >/dev/null 2>&1 || continue
            systemctl enable --now $svc || exit 2
        else
            [ -x /etc/init.d/$svc ] || continue
            service $svc start || exit 2
        fi
        echo "Scheduler service $svc started"
        exit 0
    done
    echo "No scheduler service (cron) was found"
    exit 2
fi
exit 0
