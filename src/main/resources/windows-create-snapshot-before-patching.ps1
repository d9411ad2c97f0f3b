# Built-in script: creates a snapshot of this Windows endpoint's virtual machine in vCenter before
# patching, named "before-patching-<yyyyMMdd-HHmm>", with VMware PowerCLI.
# Arguments: VCenterIP VCenterUser VCenterPassword, or Name=value words.
# Exit codes: 0 snapshot created, 1 general error, 82 a snapshot with this timestamp exists already,
# 87 argument missing, 216 wrong PowerShell version (PowerCLI needs 5.1 or later).
param([string]$VCenterIP = "", [string]$VCenterUser = "", [string]$VCenterPassword = "")
$named = @($VCenterIP, $VCenterUser, $VCenterPassword) + $args -match '^(VCenterIP|VCenterUser|VCenterPassword)='
if ($named) { $VCenterIP = $VCenterUser = $VCenterPassword = ""; foreach ($a in $named) { $n, $v = $a -split '=', 2; Set-Variable $n $v } }
if ($PSVersionTable.PSVersion -lt [Version]'5.1') { exit 216 }
if (-not $VCenterIP -or -not $VCenterUser -or -not $VCenterPassword) { exit 87 }
$ErrorActionPreference = 'Stop'
try {
    Import-Module VMware.VimAutomation.Core
    Connect-VIServer -Server $VCenterIP -User $VCenterUser -Password $VCenterPassword | Out-Null
    $vm = Get-VM | Where-Object { $_.Name -eq $env:COMPUTERNAME -or $_.Guest.HostName -like "$env:COMPUTERNAME*" } | Select-Object -First 1
    if ($vm -eq $null) { throw "No virtual machine of $env:COMPUTERNAME in vCenter $VCenterIP" }
    $name = "before-patching-$(Get-Date -Format 'yyyyMMdd-HHmm')"
    if (Get-Snapshot -VM $vm -Name $name -ErrorAction SilentlyContinue) {
        Disconnect-VIServer -Confirm:$false
        exit 82
    }
    New-Snapshot -VM $vm -Name $name -Description 'Created before patching' -Confirm:$false | Out-Null
    Write-Output "Snapshot $name of $($vm.Name) created"
    Disconnect-VIServer -Confirm:$false
    exit 0
} catch {
    Write-Error $_
    exit 1
}
