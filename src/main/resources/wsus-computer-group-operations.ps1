# Built-in script: assigns computers of this WSUS server to computer target groups and removes them
# from groups, as computer-ops.json (next to this script) asks: {"groups":[{"uid":<group id>,
# "assign":[{"uid":<computer id>}],"unassign":[{"uid":<computer id>}]}]}. Prints the same JSON with
# a status (READY or UPDATE_FAILED) and message per computer and overall.
# Exit codes: 0 done, 1 general error.
$ErrorActionPreference = 'Stop'
$ops = $null
try {
    [void][Reflection.Assembly]::LoadWithPartialName('Microsoft.UpdateServices.Administration')
    $wsus = [Microsoft.UpdateServices.Administration.AdminProxy]::GetUpdateServer()
    $ops = Get-Content -Raw (Join-Path $PSScriptRoot 'computer-ops.json') | ConvertFrom-Json
    $failed = 0
    $groups = @($ops.groups | ForEach-Object {
        $operation = $_
        $group = $wsus.GetComputerTargetGroup([Guid]$operation.uid)
        $lists = @{}
        foreach ($op in 'assign', 'unassign') {
            $lists[$op] = @($operation.$op | Where-Object { $_ } | ForEach-Object {
                $item = @{ uid = $_.uid; status = 'READY' }
                try {
                    $computer = $wsus.GetComputerTarget($_.uid)
                    if ($op -eq 'assign') { $group.AddComputerTarget($computer) } else { $group.RemoveComputerTarget($computer) }
                } catch {
                    $item.status = 'UPDATE_FAILED'; $item.message = "$_"; $failed++
                }
                $item
            })
        }
        @{ uid = $operation.uid; assign = $lists['assign']; unassign = $lists['unassign'] }
    })
    $status = if ($failed -eq 0) { 'READY' } else { 'UPDATE_FAILED' }
    ConvertTo-Json -InputObject @{ status = $status; message = "$failed operation(s) failed"; groups = $groups } -Depth 5 -Compress
    exit 0
} catch {
    $groups = if ($ops) { @($ops.groups) } else { @() }
    ConvertTo-Json -InputObject @{ status = 'UPDATE_FAILED'; message = "$_"; groups = $groups } -Depth 5 -Compress
    exit 1
}
