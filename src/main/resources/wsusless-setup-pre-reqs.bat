@echo off
rem Built-in script: configures the Windows Update agent of this endpoint to use Microsoft Update
rem instead of WSUS: removes the WSUS servers and target groups from the Windows Update policy and
rem registers the Microsoft Update service.
rem Exit codes: 0 done, 1 general error.
set KEY=HKLM\SOFTWARE\Policies\Microsoft\Windows\WindowsUpdate
for %%V in (WUServer WUStatusServer TargetGroup TargetGroupEnabled) do reg delete "%KEY%" /v %%V /f >nul 2>&1
reg add "%KEY%\AU" /v UseWUServer /t REG_DWORD /d 0 /f || exit /b 1
net stop wuauserv
net start wuauserv || exit /b 1
powershell.exe -NoProfile -Command "(New-Object -ComObject Microsoft.Update.ServiceManager).AddService2('7971f918-a847-4430-9279-4a52d1efe18d', 7, '') | Out-Null" || exit /b 1
echo Windows endpoint registered to Microsoft Update
exit /b 0
