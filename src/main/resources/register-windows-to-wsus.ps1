# Built-in script: regenerates the Windows Update agent's authorization with its WSUS server: stops
# the update service, removes the agent's WSUS client id, starts the service again and has the agent
# register and report to WSUS anew.
# Exit codes: 0 done, 1 general error.
$ErrorActionPreference = 'Stop'
try {
    Stop-Service -Name wuauserv -Force
    $key = 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\WindowsUpdate'
    foreach ($name in 'SusClientId', 'SusClientIdValidation', 'PingID', 'AccountDomainSid') {
        Remove-ItemProperty -Path $key -Name $name -ErrorAction SilentlyContinue
    }
    Start-Service -Name wuauserv
    wuauclt.exe /resetauthorization /detectnow
    (New-Object -ComObject Microsoft.Update.AutoUpdate).DetectNow()
    wuauclt.exe /reportnow
    Write-Output "Windows Update agent authorization for WSUS was reset"
    exit 0
} catch {
    Write-Error $_
    exit 1
}
