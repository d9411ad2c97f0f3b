# Built-in script: downloads the named WSUS SSL certificate from the server (URL) with the user's
# name and API key, checks it against the server's SHA-256 digest and imports it into the local
# machine's trusted root store.
# Exit codes: 0 installed, 1 general error, 2 download failed.
param([string]$Username, [string]$API_Key, [string]$URL, [string]$Certificate_Name)
$named = @($Username, $API_Key, $URL, $Certificate_Name) + $args -match '^(Username|API_Key|URL|Certificate_Name)='
if ($named) { $Username = $API_Key = $URL = $Certificate_Name = ""; foreach ($a in $named) { $n, $v = $a -split '=', 2; Set-Variable $n $v } }
$ErrorActionPreference = 'Stop'
$file = Join-Path $env:TEMP $Certificate_Name
try {
    [Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]::Tls12
    $auth = @{ Authorization = 'Basic ' + [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes("${Username}:${API_Key}")) }
    $base = $URL.TrimEnd('/') + '/install/wsus-certificate'
    Invoke-WebRequest -Uri "$base/body/$Certificate_Name" -Headers $auth -OutFile $file -UseBasicParsing
    $digest = (Invoke-WebRequest -Uri "$base/sha256/$Certificate_Name" -Headers $auth -UseBasicParsing).Content
    if ($digest -is [byte[]]) { $digest = [Text.Encoding]::ASCII.GetString($digest) }
    if ("$digest".Trim() -ne (Get-FileHash -Algorithm SHA256 $file).Hash) { throw "SHA-256 digest mismatch" }
} catch {
    Write-Error $_
    exit 2
}
try {
    Import-Certificate -FilePath $file -CertStoreLocation Cert:\LocalMachine\Root | Out-Null
    Remove-Item $file
    exit 0
} catch {
    Write-Error $_
    exit 1
}
