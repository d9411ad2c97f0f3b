# Built-in script: prints, as JSON, the approval (Install, Uninstall, NotApproved) of each approved
# update for each computer target group of this WSUS server that is in the target groups.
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
    $approvals = @($selected.Values | ForEach-Object {
        $scope = New-Object Microsoft.UpdateServices.Administration.UpdateApprovalScope
        [void]$scope.ComputerTargetGroups.Add($_)
        @{ GroupId = "$($_.Id)"; Updates = @($wsus.GetUpdateApprovals($scope) | ForEach-Object {
            @{ UpdateId = "$($_.UpdateId.UpdateId)"; ApprovalStatus = "$($_.Action)" } }) } })
    ConvertTo-Json -InputObject @{ approvals = $approvals } -Depth 5 -Compress
    exit 0
} catch {
    Write-Error $_
    exit 1
}
