# Built-in script: lists the computers of this WSUS server (run it on the primary WSUS) that have not
# reported to it for the past 24 hours, one per line with their last report time.
# Exit codes: 0 listed, 1 general error.
$ErrorActionPreference = 'Stop'
try {
    [void][Reflection.Assembly]::LoadWithPartialName('Microsoft.UpdateServices.Administration')
    $wsus = [Microsoft.UpdateServices.Administration.AdminProxy]::GetUpdateServer()
    $since = (Get-Date).ToUniversalTime().AddHours(-24)
    $stale = @($wsus.GetComputerTargets() | Where-Object { $_.LastReportedStatusTime -lt $since })
    Write-Output "$($stale.Count) endpoint(s) have not communicated with WSUS for the past 24 hours"
    $stale | ForEach-Object { Write-Output "$($_.FullDomainName) $($_.IPAddress) last report: $($_.LastReportedStatusTime)" }
    exit 0
} catch {
    Write-Error $_
    exit 1
}
