# Built-in script: tells whether this Windows endpoint waits for a restart (after installed updates,
# servicing or a pending file rename) without restarting it.
# Exit codes: 0 reboot required, 10 no reboot required, 1 general error.
try {
    $reasons = @()
    if (Test-Path 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Component Based Servicing\RebootPending') { $reasons += 'Component Based Servicing' }
    if (Test-Path 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\WindowsUpdate\Auto Update\RebootRequired') { $reasons += 'Windows Update' }
    if ((Get-ItemProperty 'HKLM:\SYSTEM\CurrentControlSet\Control\Session Manager' -ErrorAction SilentlyContinue).PendingFileRenameOperations) { $reasons += 'Pending file rename' }
    if ($reasons.Count -eq 0) {
        Write-Output "No reboot required"
        exit 10
    }
    Write-Output "Reboot required: $($reasons -join ', ')"
    exit 0
} catch {
    Write-Error $_
    exit 1
}
