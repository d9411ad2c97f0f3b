# Built-in script: checks whether this Windows endpoint is ready for patching and prints, as JSON,
# status (OK, or ERROR with errorDetails), hasUpdateServiceLocation (a WSUS server is set), wsusUrl,
# wsusAutomaticUpdates (automatic updates are on), canReachMicrosoftUpdate, hasMicrosoftUpdateService
# (the Microsoft Update service is registered), psExecPolicy and psVersion.
# Exit codes: 0 checked, 1 general error.
$result = @{ status = 'OK'; psVersion = $PSVersionTable.PSVersion.Major }
try {
    $ErrorActionPreference = 'Stop'
    $result.psExecPolicy = "$(Get-ExecutionPolicy)"
    $policy = Get-ItemProperty -Path 'HKLM:\SOFTWARE\Policies\Microsoft\Windows\WindowsUpdate' -ErrorAction SilentlyContinue
    $au = Get-ItemProperty -Path 'HKLM:\SOFTWARE\Policies\Microsoft\Windows\WindowsUpdate\AU' -ErrorAction SilentlyContinue
    $result.wsusUrl = "$($policy.WUServer)"
    $result.hasUpdateServiceLocation = ($au.UseWUServer -eq 1 -and [bool]$policy.WUServer)
    $result.wsusAutomaticUpdates = ($au.NoAutoUpdate -ne 1)
    $services = (New-Object -ComObject Microsoft.Update.ServiceManager).Services
    $result.hasMicrosoftUpdateService = [bool](@($services | Where-Object { $_.ServiceID -eq '7971f918-a847-4430-9279-4a52d1efe18d' }).Count)
    try {
        $response = Invoke-WebRequest -Uri 'https://fe2.update.microsoft.com/microsoftupdate/v6/' -Method Head -UseBasicParsing -TimeoutSec 30
        $result.canReachMicrosoftUpdate = $true
    } catch {
        $result.canReachMicrosoftUpdate = ($_.Exception.Response -ne $null)
    }
} catch {
    $result.status = 'ERROR'
    $result.errorDetails = "$_"
}
ConvertTo-Json -InputObject $result -Compress
if ($result.status -eq 'OK') { exit 0 } else { exit 1 }
