# Built-in script: prints, as JSON, the installation state of each update on each computer of this
# WSUS server that is in the target groups.
# targetGroups: comma-separated names of the groups (with their subgroups); empty takes all.
# Exit codes: 0 printed, 1 general error.
param([string]$targetGroups = "")
$ErrorActionPreference = 'Stop'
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
    $computers = @($wsus.GetComputerTargets() | Where-Object { @($_.ComputerTargetGroupIds | Where-Object { $selected.ContainsKey($_) }).Count -gt 0 } |
        ForEach-Object {
            @{ computerId = "$($_.Id)"; updates = @($_.GetUpdateInstallationInfoPerUpdate() | ForEach-Object {
                @{ updateId = "$($_.UpdateId)"; status = "$($_.UpdateInstallationState)" } }) } })
    ConvertTo-Json -InputObject @{ computers = $computers } -Depth 5 -Compress
    exit 0
} catch {
    Write-Error $_
    exit 1
}
