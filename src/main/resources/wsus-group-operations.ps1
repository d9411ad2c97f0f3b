# Built-in script: creates or deletes a computer target group on this WSUS server and prints, as
# JSON, the action, the group's name and id (uid), the resulting status and a message.
# Action: create (NameOrUid is the new group's name) or delete (NameOrUid is the group's id).
# Status: READY after create, DELETED after delete, CREATE_FAILED / DELETE_FAILED on error.
# Exit codes: 0 done, 1 general error.
param([string]$Action = "none", [string]$NameOrUid = "none")
$ErrorActionPreference = 'Stop'
$name = $NameOrUid.Trim('"')
$result = @{ action = $Action; name = $name; uid = $name; status = "$($Action.ToUpper())_FAILED"; message = "" }
try {
    [void][Reflection.Assembly]::LoadWithPartialName('Microsoft.UpdateServices.Administration')
    $wsus = [Microsoft.UpdateServices.Administration.AdminProxy]::GetUpdateServer()
    switch ($Action) {
        'create' {
            $group = $wsus.CreateComputerTargetGroup($name)
            $result.uid = "$($group.Id)"
            $result.status = 'READY'
        }
        'delete' {
            $group = $wsus.GetComputerTargetGroup([Guid]$name)
            $result.name = $group.Name
            $group.Delete()
            $result.status = 'DELETED'
        }
        default { throw "Unknown action $Action" }
    }
    ConvertTo-Json -InputObject $result -Compress
    exit 0
} catch {
    $result.message = "$_"
    ConvertTo-Json -InputObject $result -Compress
    exit 1
}
