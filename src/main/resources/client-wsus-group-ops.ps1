# Built-in script: changes the WSUS computer target groups of this Windows endpoint (client-side
# targeting) as computer-ops.json (next to this script) asks: {"uid":<computer id>,
# "assign":[{"uid":<group>}],"unassign":[{"uid":<group>}]}. The groups, as the server names them
# (their uid), are kept in the Windows Update policy value TargetGroup (separated by ';') with
# TargetGroupEnabled set. Prints the same JSON with a status (READY or UPDATE_FAILED) and message.
# Action and GroupName are passed by the server and not used.
# Exit codes: 0 done, 1 general error.
param([string]$Action = "none", [string]$GroupName = "none")
$ErrorActionPreference = 'Stop'
$ops = $null
try {
    $ops = Get-Content -Raw (Join-Path $PSScriptRoot 'computer-ops.json') | ConvertFrom-Json
    $key = 'HKLM:\SOFTWARE\Policies\Microsoft\Windows\WindowsUpdate'
    if (-not (Test-Path $key)) { New-Item -Path $key -Force | Out-Null }
    $current = (Get-ItemProperty -Path $key -Name TargetGroup -ErrorAction SilentlyContinue).TargetGroup
    $groups = New-Object System.Collections.ArrayList
    foreach ($g in "$current".Split(';')) { if ($g.Trim()) { [void]$groups.Add($g.Trim()) } }
    foreach ($g in @($ops.unassign)) { if ($g) { $groups.Remove($g.uid) } }
    foreach ($g in @($ops.assign)) { if ($g -and -not $groups.Contains($g.uid)) { [void]$groups.Add($g.uid) } }
    Set-ItemProperty -Path $key -Name TargetGroup -Value ($groups -join ';') -Type String
    Set-ItemProperty -Path $key -Name TargetGroupEnabled -Value 1 -Type DWord
    ConvertTo-Json -InputObject @{ uid = $ops.uid; status = 'READY'; message = ''; assign = @($ops.assign | Where-Object { $_ });
        unassign = @($ops.unassign | Where-Object { $_ }) } -Depth 4 -Compress
    exit 0
} catch {
    $result = @{ status = 'UPDATE_FAILED'; message = "$_" }
    if ($ops) { $result.uid = $ops.uid; $result.assign = @($ops.assign | Where-Object { $_ }); $result.unassign = @($ops.unassign | Where-Object { $_ }) }
    ConvertTo-Json -InputObject $result -Depth 4 -Compress
    exit 1
}
