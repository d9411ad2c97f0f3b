# Built-in script: synchronizes this replica WSUS server with its upstream (primary) server and
# waits for the synchronization to end.
# Prints, as JSON, status OK, or FAILED with a message ("It's not a replica wsus" when this server
# is no replica, "Exception caught: ..." on an error).
# Exit codes: 0 synchronized, 1 general error.
$ErrorActionPreference = 'Stop'
try {
    [void][Reflection.Assembly]::LoadWithPartialName('Microsoft.UpdateServices.Administration')
    $wsus = [Microsoft.UpdateServices.Administration.AdminProxy]::GetUpdateServer()
    if (-not $wsus.GetConfiguration().IsReplicaServer) {
        ConvertTo-Json -InputObject @{ status = 'FAILED'; message = "It's not a replica wsus" } -Compress
        exit 1
    }
    $subscription = $wsus.GetSubscription()
    $subscription.StartSynchronization()
    Start-Sleep -Seconds 5
    while ("$($subscription.GetSynchronizationStatus())" -ne 'NotProcessing') { Start-Sleep -Seconds 10 }
    $result = "$($subscription.GetLastSynchronizationInfo().Result)"
    if ($result -ne 'Succeeded') {
        ConvertTo-Json -InputObject @{ status = 'FAILED'; message = "Synchronization result: $result" } -Compress
        exit 1
    }
    ConvertTo-Json -InputObject @{ status = 'OK'; message = '' } -Compress
    exit 0
} catch {
    ConvertTo-Json -InputObject @{ status = 'FAILED'; message = "Exception caught: $_" } -Compress
    exit 1
}
