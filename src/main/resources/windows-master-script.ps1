# Built-in script: runs the patching readiness checks on this Windows endpoint (Windows 2012 and
# later) and prints one line per check: PowerShell version and execution policy, Windows Update
# service, update source (WSUS or Microsoft Update), pending restart, free space on the system drive,
# and a search for missing updates.
# Exit codes: 0 every check passed, 1 a check failed.
$failed = 0
function Check($name, $ok, $detail) {
    Write-Output ("{0,-28} {1,-5} {2}" -f $name, $(if ($ok) { 'OK' } else { 'FAIL' }), $detail)
    if (-not $ok) { $script:failed++ }
}
Check 'PowerShell version' ($PSVersionTable.PSVersion.Major -ge 3) "$($PSVersionTable.PSVersion)"
$policy = "$(Get-ExecutionPolicy)"
Check 'PowerShell execution policy' ($policy -notin 'Restricted', 'AllSigned') $policy
$wua = Get-WmiObject Win32_Service -Filter "Name='wuauserv'"
Check 'Windows Update service' ($wua -ne $null -and $wua.StartMode -ne 'Disabled') "$($wua.State), $($wua.StartMode)"
$wu = Get-ItemProperty 'HKLM:\SOFTWARE\Policies\Microsoft\Windows\WindowsUpdate' -ErrorAction SilentlyContinue
$au = Get-ItemProperty 'HKLM:\SOFTWARE\Policies\Microsoft\Windows\WindowsUpdate\AU' -ErrorAction SilentlyContinue
Check 'Update source' $true $(if ($au.UseWUServer -eq 1) { "WSUS $($wu.WUServer)" } else { 'Microsoft Update' })
$pending = (Test-Path 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\Component Based Servicing\RebootPending') -or
           (Test-Path 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\WindowsUpdate\Auto Update\RebootRequired')
Check 'No pending restart' (-not $pending) $(if ($pending) { 'restart pending' } else { '' })
$disk = Get-WmiObject Win32_LogicalDisk -Filter "DeviceID='$env:SystemDrive'"
$freeGb = [math]::Round($disk.FreeSpace / 1GB, 1)
Check 'Free space on system drive' ($freeGb -ge 5) "$freeGb GB"
try {
    $found = (New-Object -ComObject Microsoft.Update.Session).CreateUpdateSearcher().Search("IsInstalled=0 and Type='Software'")
    Check 'Search for updates' ($found.ResultCode -eq 2) "$($found.Updates.Count) missing update(s)"
} catch {
    Check 'Search for updates' $false $_.Exception.Message
}
if ($failed -gt 0) { exit 1 }
exit 0
