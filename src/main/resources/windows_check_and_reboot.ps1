# Built-in script: reboots a Windows endpoint when a pending restart is recorded.
# Exit codes: 0 rebooting, 10 no reboot required, 1 general error.
try {
    $pending = (Test-Path 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Component Based Servicing\RebootPending') -or
               (Test-Path 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\WindowsUpdate\Auto Update\RebootRequired')
    if (-not $pending) { exit 10 }
    shutdown.exe /r /t 60 /c "Restart required by installed updates"
    exit 0
} catch {
    exit 1
}
