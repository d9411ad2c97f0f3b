@echo off
rem Built-in script: prints the PowerShell execution policy of this Windows endpoint at each scope.
rem Exit codes: 0 printed, 1 PowerShell is missing or failed.
powershell.exe -NoProfile -Command "Get-ExecutionPolicy -List | Format-Table -AutoSize | Out-String -Width 200; Write-Output ('Effective policy: ' + (Get-ExecutionPolicy))" || exit /b 1
exit /b 0
