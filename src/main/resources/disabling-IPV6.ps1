# Built-in script: disables IPv6 on this Windows endpoint: unbinds it from every network adapter and
# sets the TCP/IP stack's DisabledComponents to 0xFF (takes full effect after the next restart).
# Exit codes: 0 done, 1 general error.
$ErrorActionPreference = 'Stop'
try {
    Get-NetAdapterBinding -ComponentID ms_tcpip6 | Where-Object { $_.Enabled } | ForEach-Object {
        Disable-NetAdapterBinding -Name $_.Name -ComponentID ms_tcpip6
        Write-Output "IPv6 disabled on adapter $($_.Name)"
    }
    Set-ItemProperty -Path 'HKLM:\SYSTEM\CurrentControlSet\Services\Tcpip6\Parameters' -Name DisabledComponents -Value 0xFF -Type DWord
    Write-Output "IPv6 disabled; restart the endpoint to complete"
    exit 0
} catch {
    Write-Error $_
    exit 1
}
