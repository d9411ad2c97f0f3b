# Built-in script: lists the software updates of this Windows endpoint, missing and installed, as the
# Windows Update agent finds them (from its WSUS server or Microsoft Update).
# Arguments: ForceRun OsPreDownloadUpdates UnixUseSubscription CronExpression
#   OsPreDownloadUpdates true downloads the missing updates without installing them; ForceRun,
#   UnixUseSubscription and CronExpression are for the Unix scans and not used here.
# Prints {"Updates":[{"UpdateId","InstallId","Title","OperationSystem","Product","Category","Severity",
# "KBArticles","CreationTime","CVEs","Installed","RemovalIsSupported"}]}.
# Exit codes: 0 no errors, 1 general error, 95 unsupported OS.
param([string]$ForceRun = "false", [string]$OsPreDownloadUpdates = "false", [string]$UnixUseSubscription = "false", [string]$CronExpression = "")
$ErrorActionPreference = 'Stop'
if ($env:OS -ne 'Windows_NT') { exit 95 }
function Ms($d) { if ($d -eq $null) { $null } else { ([DateTimeOffset]([DateTime]$d).ToUniversalTime()).ToUnixTimeMilliseconds() } }
try {
    $os = (Get-WmiObject Win32_OperatingSystem).Caption
    $session = New-Object -ComObject Microsoft.Update.Session
    $searcher = $session.CreateUpdateSearcher()
    $missing = New-Object -ComObject Microsoft.Update.UpdateColl
    $updates = foreach ($installed in 0, 1) {
        foreach ($u in $searcher.Search("IsInstalled=$installed and Type='Software'").Updates) {
            if ($installed -eq 0) { [void]$missing.Add($u) }
            @{ UpdateId = $u.Identity.UpdateID; InstallId = $u.Identity.UpdateID; Title = $u.Title; OperationSystem = $os;
               Product = @($u.Categories | Where-Object { $_.Type -eq 'Product' } | ForEach-Object { $_.Name });
               Category = "$(@($u.Categories | Where-Object { $_.Type -eq 'UpdateClassification' } | ForEach-Object { $_.Name })[0])";
               Severity = "$($u.MsrcSeverity)"; KBArticles = @($u.KBArticleIDs); CreationTime = (Ms $u.LastDeploymentChangeTime);
               CVEs = (@($u.CveIDs) -join ','); Installed = ($installed -eq 1); RemovalIsSupported = [bool]$u.IsUninstallable }
        }
    }
    if ($OsPreDownloadUpdates -eq 'true' -and $missing.Count -gt 0) {
        $downloader = $session.CreateUpdateDownloader()
        $downloader.Updates = $missing
        [void]$downloader.Download()
    }
    ConvertTo-Json -InputObject @{ Updates = @($updates) } -Depth 4 -Compress
    exit 0
} catch {
    Write-Error $_
    exit 1
}
