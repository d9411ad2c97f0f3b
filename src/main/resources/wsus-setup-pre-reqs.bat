@echo off
rem Built-in script: registers this Windows endpoint to a WSUS server through the Windows Update
rem policy: WSUSAddress (optional, e.g. http://wsus.example:8530) becomes its update and status
rem server, AutomaticDownload (optional) its automatic update option: 2 notify for download and
rem install, 3 download automatically and notify for install. Both read positional or as Name=value words.
rem Exit codes: 0 done, 1 general error.
setlocal
set WSUSAddress=%~1
set AutomaticDownload=%~2
set "NAME="
:args
if "%~1"=="" goto run
set "NEXT="
for %%N in (WSUSAddress AutomaticDownload) do if /i "%~1"=="%%N" set "NEXT=%%N"
if defined NEXT (set "%NEXT%=") else if defined NAME call set "%%NAME%%=%~1"
set "NAME=%NEXT%"
shift
goto args
:run
set WSUS_ADDRESS=%WSUSAddress%
set AU_OPTION=%AutomaticDownload%
set KEY=HKLM\SOFTWARE\Policies\Microsoft\Windows\WindowsUpdate
if not "%WSUS_ADDRESS%"=="" (
  reg add "%KEY%" /v WUServer /t REG_SZ /d "%WSUS_ADDRESS%" /f || exit /b 1
  reg add "%KEY%" /v WUStatusServer /t REG_SZ /d "%WSUS_ADDRESS%" /f || exit /b 1
)
reg add "%KEY%\AU" /v UseWUServer /t REG_DWORD /d 1 /f || exit /b 1
reg add "%KEY%\AU" /v NoAutoUpdate /t REG_DWORD /d 0 /f || exit /b 1
if not "%AU_OPTION%"=="" (
  reg add "%KEY%\AU" /v AUOptions /t REG_DWORD /d %AU_OPTION% /f || exit /b 1
)
net stop wuauserv
net start wuauserv || exit /b 1
wuauclt.exe /resetauthorization /detectnow
echo Windows endpoint registered to WSUS
exit /b 0
