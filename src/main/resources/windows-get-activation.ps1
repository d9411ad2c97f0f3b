# Built-in script: checks whether this Windows endpoint is licensed (activated) and prints its
# license status.
# Exit codes: 0 licensed, 1 license missing or general error.
$states = 'Unlicensed', 'Licensed', 'Out-of-box grace period', 'Out-of-tolerance grace period', 'Non-genuine grace period', 'Notification', 'Extended grace'
try {
    $products = @(Get-WmiObject -Class SoftwareLicensingProduct -Filter "ApplicationID='55c92734-d682-4d71-983e-d6ec3f16059f' AND PartialProductKey IS NOT NULL" -ErrorAction Stop)
    if ($products.Count -eq 0) {
        Write-Output "No Windows product key is installed: license is missing"
        exit 1
    }
    foreach ($p in $products) { Write-Output "$($p.Name): $($states[[int]$p.LicenseStatus])" }
    if (@($products | Where-Object { $_.LicenseStatus -eq 1 }).Count -gt 0) { exit 0 }
    Write-Output "Windows is not activated: license is missing"
    exit 1
} catch {
    Write-Error $_
    exit 1
}
