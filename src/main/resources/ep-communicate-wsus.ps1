# Built-in script: makes this Windows endpoint report to its WSUS server at once (after its target
# groups changed): the Windows Update agent detects and reports now.
# Prints, as JSON, status OK, or FAILED with a message.
# Exit codes: 0 reported, 1 general error.
$ErrorActionPreference = 'Stop'
try {
    Restart-Service -Name wuauserv -Force
    (New-Object -ComObject Microsoft.Update.AutoUpdate).DetectNow()
    wuauclt.exe /detectnow /reportnow
    if (Get-Command usoclient.exe -ErrorAction SilentlyContinue) { usoclient.exe StartScan }
    ConvertTo-Json -InputObject @{ status = 'OK'; message = '' } -Compress
    exit 0
} catch {
    ConvertTo-Json -InputObject @{ status = 'FAILED'; message = "$_" } -Compress
    exit 1
}
