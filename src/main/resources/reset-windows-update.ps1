# Built-in script: resets the Windows Update agent of this endpoint: stops its services, renames its
# download cache (SoftwareDistribution) and catalog folder (catroot2), removes its WSUS client id,
# starts the services again and has the agent register and report to its update server anew.
# Exit codes: 0 done, 1 general error.
$ErrorActionPreference = 'Stop'
$services = 'wuauserv', 'cryptsvc', 'bits', 'msiserver'
try {
    foreach ($name in $services) { Stop-Service -Name $name -Force -ErrorAction SilentlyContinue }
    $stamp = Get-Date -Format 'yyyyMMddHHmmss'
    foreach ($folder in "$env:SystemRoot\SoftwareDistribution", "$env:SystemRoot\System32\catroot2") {
        if (Test-Path $folder) { Rename-Item -Path $folder -NewName "$(Split-Path $folder -Leaf).$stamp.bak" }
    }
    $key = 'HKLM:\SOFTWARE\Microsoft\Windows\CurrentVersion\WindowsUpdate'
    foreach ($name in 'SusClientId', 'SusClientIdValidation', 'PingID', 'AccountDomainSid') {
        Remove-ItemProperty -Path $key -Name $name -ErrorAction SilentlyContinue
    }
    foreach ($name in $services) { Start-Service -Name $name -ErrorAction SilentlyContinue }
    Start-Service -Name wuauserv
    wuauclt.exe /resetauthorization /detectnow
    (New-Object -ComObject Microsoft.Update.AutoUpdate).DetectNow()
    Write-Output "Windows Update agent was reset"
    exit 0
} catch {
    Write-Error $_
    exit 1
}
