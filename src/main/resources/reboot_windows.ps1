# Built-in script: reboots this Windows endpoint (in one minute, so the result is reported first).
# Exit codes: 0 rebooting, 1 general error.
try {
    shutdown.exe /r /t 60 /c "Restart requested by the patch management server"
    if ($LASTEXITCODE -ne 0) { exit 1 }
    exit 0
} catch {
    exit 1
}
