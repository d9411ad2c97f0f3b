@echo off
rem Built-in script: regenerates the Windows Update agent's authorization with its WSUS server: stops
rem the update service, removes the agent's WSUS client id, starts the service again and has the
rem agent register and report to WSUS anew.
rem Exit codes: 0 done, 1 general error.
net stop wuauserv
set KEY=HKLM\SOFTWARE\Microsoft\Windows\CurrentVersion\WindowsUpdate
for %%V in (SusClientId SusClientIdValidation PingID AccountDomainSid) do reg delete "%KEY%" /v %%V /f >nul 2>&1
net start wuauserv || exit /b 1
wuauclt.exe /resetauthorization /detectnow
wuauclt.exe /reportnow
echo Windows Update agent authorization for WSUS was reset
exit /b 0
