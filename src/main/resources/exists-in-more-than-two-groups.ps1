# Built-in script: lists the computers of this WSUS server that are in more than one computer target
# group (besides "All Computers"), one per line with their groups.
# Exit codes: 0 listed, 1 general error.
$ErrorActionPreference = 'Stop'
try {
    [void][Reflection.Assembly]::LoadWithPartialName('Microsoft.UpdateServices.Administration')
    $wsus = [Microsoft.UpdateServices.Administration.AdminProxy]::GetUpdateServer()
    $all = [Microsoft.UpdateServices.Administration.ComputerTargetGroupId]::AllComputers
    $found = 0
    foreach ($computer in $wsus.GetComputerTargets()) {
        $groups = @($computer.GetComputerTargetGroups() | Where-Object { $_.Id -ne $all } | ForEach-Object { $_.Name })
        if ($groups.Count -gt 1) {
            $found++
            Write-Output "$($computer.FullDomainName): $($groups -join ', ')"
        }
    }
    Write-Output "$found endpoint(s) are in more than one WSUS group"
    exit 0
} catch {
    Write-Error $_
    exit 1
}
