# Built-in script: downloads the third-party patching signing certificate from the server (URL) with
# the user's name and API key, checks it against the server's SHA-256 digest and imports it into the
# local machine's trusted root and trusted publisher stores.
# Exit codes: 0 installed, 1 general error, 2 download failed, 3 import failed.
param([string]$Username, [string]$API_Key, [string]$URL)
$named = @($Username, $API_Key, $URL) + $args -match '^(Username|API_Key|URL)='
if ($named) { $Username = $API_Key = $URL = ""; foreach ($a in $named) { $n, $v = $a -split '=', 2; Set-Variable $n $v } }
$ErrorActionPreference = 'Stop'
$file = Join-Path $env:TEMP 'third-party-patching.cer'
try {
    [Net.ServicePointManager]::SecurityProtocol = [Net.SecurityProtocolType]::Tls12
    $auth = @{ Authorization = 'Basic ' + [Convert]::ToBase64String([Text.Encoding]::UTF8.GetBytes("${Username}:${API_Key}")) }
    $base = $URL.TrimEnd('/') + '/install/3p-certificate'
    $response = Invoke-WebRequest -Uri "$base/body" -Headers $auth -OutFile $file -PassThru -UseBasicParsing
    if ($response.StatusCode -ne 200) { throw "No third-party patching certificate on the server" }
    $digest = (Invoke-WebRequest -Uri "$base/sha256" -Headers $auth -UseBasicParsing).Content
    if ($digest -is [byte[]]) { $digest = [Text.Encoding]::ASCII.GetString($digest) }
    if ("$digest".Trim() -ne (Get-FileHash -Algorithm SHA256 $file).Hash) { throw "SHA-256 digest mismatch" }
} catch {
    Write-Error $_
    exit 2
}
try {
    Import-Certificate -FilePath $file -CertStoreLocation Cert:\LocalMachine\Root | Out-Null
    Import-Certificate -FilePath $file -CertStoreLocation Cert:\LocalMachine\TrustedPublisher | Out-Null
} catch {
    Write-Error $_
    exit 3
}
try {
    Remove-Item $file
    exit 0
} catch {
    Write-Error $_
    exit 1
}
