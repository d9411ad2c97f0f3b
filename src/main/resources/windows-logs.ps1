# Built-in script: generates this Windows endpoint's update-related logs (the Windows Update log, the
# servicing log, the System, Application and Setup event logs) into one zip file and copies it to the
# given location (a local folder or a share; Username and Password, when given, connect to it).
# Arguments: Password Username Location (empty values are left out of the command line, so a lone
# argument is the Location), or Name=value words.
# Exit codes: 0 copied, 1 general error.
param([string]$Password = "", [string]$Username = "", [string]$Location = "")
$ErrorActionPreference = 'Stop'
if (-not $Location -and -not $Username) { $Location = $Password; $Password = "" }
$named = @($Password, $Username, $Location) + $args -match '^(Password|Username|Location)='
if ($named) { $Password = $Username = $Location = ""; foreach ($a in $named) { $n, $v = $a -split '=', 2; Set-Variable $n $v } }
$work = Join-Path $env:TEMP "windows-logs-$env:COMPUTERNAME-$(Get-Date -Format 'yyyyMMddHHmmss')"
try {
    if (-not $Location) { throw "Location is missing" }
    New-Item -ItemType Directory -Path $work | Out-Null
    if (Get-Command Get-WindowsUpdateLog -ErrorAction SilentlyContinue) {
        Get-WindowsUpdateLog -LogPath (Join-Path $work 'WindowsUpdate.log') | Out-Null
    } elseif (Test-Path "$env:SystemRoot\WindowsUpdate.log") {
        Copy-Item "$env:SystemRoot\WindowsUpdate.log" $work
    }
    if (Test-Path "$env:SystemRoot\Logs\CBS\CBS.log") { Copy-Item "$env:SystemRoot\Logs\CBS\CBS.log" $work }
    foreach ($log in 'System', 'Application', 'Setup') { wevtutil.exe epl $log (Join-Path $work "$log.evtx") }
    $zip = "$work.zip"
    Compress-Archive -Path "$work\*" -DestinationPath $zip
    if ($Username) {
        $credential = New-Object Management.Automation.PSCredential($Username, (ConvertTo-SecureString $Password -AsPlainText -Force))
        New-PSDrive -Name LogsTarget -PSProvider FileSystem -Root $Location -Credential $credential | Out-Null
        Copy-Item $zip 'LogsTarget:\'
        Remove-PSDrive -Name LogsTarget
    } else {
        Copy-Item $zip $Location
    }
    Write-Output "Logs copied to $Location\$(Split-Path $zip -Leaf)"
    Remove-Item -Recurse -Force $work, $zip
    exit 0
} catch {
    Write-Error $_
    exit 1
}
