# Built-in script: installs the given updates on this Windows endpoint through the Windows Update
# agent (from Microsoft Update), within the maintenance window.
# Arguments: maintenenceStart maintenanceEnd coreServerIp (window bounds in epoch milliseconds; 0 for
# none; coreServerIp is not used). The updates to install come in the task's data file, a JSON file
# next to this script holding an array of update ids (the UpdateId or InstallId of the scan).
# Prints {"Installations":[{"UpdateId","status","KB","endTime"}]}, status one of installed,
# installed_pending_reboot, already_installed, download_fail, install_fail, timeout, inapplicable.
# Exit codes: 0 done, 1 general error, 216 wrong PowerShell version, 341 no updates given,
# 342 no new update installed.
param([string]$maintenenceStart = "0", [string]$maintenanceEnd = "0", [string]$coreServerIp = "")
$ErrorActionPreference = 'Stop'
if ($PSVersionTable.PSVersion.Major -lt 3) { exit 216 }
function Now { [DateTimeOffset]::UtcNow.ToUnixTimeMilliseconds() }
function Result($id, $status, $update) {
    @{ UpdateId = $id; status = $status; KB = (@($update.KBArticleIDs) -join ','); endTime = (Get-Date).ToString('yyyy-MM-dd HH:mm:ss') }
}
try {
    $file = Get-ChildItem -Path $PSScriptRoot -Filter *.json | Select-Object -First 1
    $ids = @()
    if ($file) { $ids = @((Get-Content -Raw $file.FullName | ConvertFrom-Json) | Where-Object { $_ }) }
    if ($ids.Count -eq 0) { exit 341 }
    $end = [long]$maintenanceEnd
    $session = New-Object -ComObject Microsoft.Update.Session
    $searcher = $session.CreateUpdateSearcher()
    $found = @{}
    foreach ($u in $searcher.Search("Type='Software'").Updates) { $found[$u.Identity.UpdateID] = $u }
    $results = @()
    $toInstall = New-Object -ComObject Microsoft.Update.UpdateColl
    foreach ($id in $ids) {
        $u = $found["$id"]
        if ($u -eq $null) { $results += Result $id 'inapplicable' $null }
        elseif ($u.IsInstalled) { $results += Result $id 'already_installed' $u }
        elseif ($end -gt 0 -and (Now) -gt $end) { $results += Result $id 'timeout' $u }
        else {
            if (-not $u.EulaAccepted) { $u.AcceptEula() }
            [void]$toInstall.Add($u)
        }
    }
    if ($toInstall.Count -gt 0) {
        $downloader = $session.CreateUpdateDownloader()
        $downloader.Updates = $toInstall
        $download = $downloader.Download()
        $downloaded = New-Object -ComObject Microsoft.Update.UpdateColl
        for ($i = 0; $i -lt $toInstall.Count; $i++) {
            $u = $toInstall.Item($i)
            if ($download.GetUpdateResult($i).ResultCode -in 2, 3) { [void]$downloaded.Add($u) }
            else { $results += Result $u.Identity.UpdateID 'download_fail' $u }
        }
        if ($downloaded.Count -gt 0 -and $end -gt 0 -and (Now) -gt $end) {
            foreach ($u in $downloaded) { $results += Result $u.Identity.UpdateID 'timeout' $u }
        } elseif ($downloaded.Count -gt 0) {
            $installer = $session.CreateUpdateInstaller()
            $installer.Updates = $downloaded
            $install = $installer.Install()
            for ($i = 0; $i -lt $downloaded.Count; $i++) {
                $u = $downloaded.Item($i)
                $r = $install.GetUpdateResult($i)
                $status = if ($r.ResultCode -notin 2, 3) { 'install_fail' } elseif ($r.RebootRequired) { 'installed_pending_reboot' } else { 'installed' }
                $results += Result $u.Identity.UpdateID $status $u
            }
        }
    }
    ConvertTo-Json -InputObject @{ Installations = $results } -Depth 3 -Compress
    if (@($results | Where-Object { $_.status -like 'installed*' }).Count -eq 0) { exit 342 }
    exit 0
} catch {
    Write-Error $_
    exit 1
}
