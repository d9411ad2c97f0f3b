# Built-in script: prints, as JSON, the computer target groups of this WSUS server (with their
# subgroups), its computers with the groups they are in, and its downstream (replica) servers.
# targetGroups: comma-separated names of the groups to bring with their subgroups; empty brings all.
# Exit codes: 0 printed, 1 general error.
param([string]$targetGroups = "")
$ErrorActionPreference = 'Stop'
function Ms($d) { if ($d -eq $null -or $d -eq [DateTime]::MinValue) { 0 } else { ([DateTimeOffset]$d.ToUniversalTime()).ToUnixTimeMilliseconds() } }
function AddGroup($g) {
    if (-not $selected.ContainsKey($g.Id)) {
        $selected[$g.Id] = $g
        foreach ($child in $g.GetChildTargetGroups()) { AddGroup $child }
    }
}
try {
    [void][Reflection.Assembly]::LoadWithPartialName('Microsoft.UpdateServices.Administration')
    $wsus = [Microsoft.UpdateServices.Administration.AdminProxy]::GetUpdateServer()
    $names = @($targetGroups.Trim('"').Split(',') | ForEach-Object { $_.Trim() } | Where-Object { $_ })
    $selected = @{}
    foreach ($g in $wsus.GetComputerTargetGroups()) { if ($names.Count -eq 0 -or $names -contains $g.Name) { AddGroup $g } }
    $groups = @($selected.Values | ForEach-Object {
        @{ Id = "$($_.Id)"; Name = $_.Name; SubGroups = @($_.GetChildTargetGroups() | ForEach-Object { "$($_.Id)" }) } })
    $mode = "$($wsus.GetConfiguration().TargetingMode)"
    $computers = @($wsus.GetComputerTargets() | ForEach-Object {
        $ids = @($_.ComputerTargetGroupIds | Where-Object { $selected.ContainsKey($_) } | ForEach-Object { "$_" })
        if ($ids.Count -gt 0) {
            @{ Id = "$($_.Id)"; GroupId = $ids; IPAddress = "$($_.IPAddress)"; OSDescription = $_.OSDescription;
               FullDomainName = $_.FullDomainName; OSFamily = $_.OSFamily; OSArchitecture = $_.OSArchitecture;
               LastReportedStatusTime = (Ms $_.LastReportedStatusTime); LastSyncTime = (Ms $_.LastSyncTime);
               LastSyncResult = "$($_.LastSyncResult)"; LastReportedInventoryTime = (Ms $_.LastReportedInventoryTime);
               ParentServerId = "$($_.ParentServerId)"; TargetingMode = $mode }
        } })
    $replicas = @($wsus.GetDownstreamServers() | ForEach-Object {
        @{ Id = "$($_.Id)"; FullDomainName = $_.FullDomainName; LastSyncTime = "$($_.LastSyncTime)";
           ParentServerId = "$($_.ParentServerId)"; LastRollupTime = "$($_.LastRollupTime)" } })
    ConvertTo-Json -InputObject @{ Computers = $computers; Groups = $groups; Replicas = $replicas } -Depth 5 -Compress
    exit 0
} catch {
    Write-Error $_
    exit 1
}
