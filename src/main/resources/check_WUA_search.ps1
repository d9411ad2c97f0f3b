# Built-in script: checks the Windows Update agent for problems that stop update searches: its
# service, its update source (WSUS or Microsoft Update) and a search for missing updates.
# Prints what it finds.
# Exit codes: 0 no problem found, 1 a problem was found.
$problems = 0
$service = Get-Service -Name wuauserv -ErrorAction SilentlyContinue
if ($service -eq $null) { Write-Output "Windows Update service (wuauserv) is missing"; $problems++ }
else {
    Write-Output "Windows Update service: $($service.Status), start type $((Get-WmiObject Win32_Service -Filter "Name='wuauserv'").StartMode)"
    if ((Get-WmiObject Win32_Service -Filter "Name='wuauserv'").StartMode -eq 'Disabled') { Write-Output "Windows Update service is disabled"; $problems++ }
}
$policy = Get-ItemProperty -Path 'HKLM:\SOFTWARE\Policies\Microsoft\Windows\WindowsUpdate' -ErrorAction SilentlyContinue
$au = Get-ItemProperty -Path 'HKLM:\SOFTWARE\Policies\Microsoft\Windows\WindowsUpdate\AU' -ErrorAction SilentlyContinue
if ($au.UseWUServer -eq 1) { Write-Output "Update source: WSUS $($policy.WUServer)" } else { Write-Output "Update source: Microsoft Update / Windows Update" }
try {
    $searcher = (New-Object -ComObject Microsoft.Update.Session).CreateUpdateSearcher()
    $start = Get-Date
    $found = $searcher.Search("IsInstalled=0 and Type='Software'")
    Write-Output "Search finished in $([int]((Get-Date) - $start).TotalSeconds) s with result code $($found.ResultCode): $($found.Updates.Count) missing update(s)"
    if ($found.ResultCode -ne 2) { $problems++ }
} catch {
    Write-Output "Search failed: $($_.Exception.Message) (HRESULT 0x$('{0:X8}' -f $_.Exception.HResult))"
    $problems++
}
if ($problems -gt 0) { exit 1 }
exit 0
