@echo off
rem Built-in script: starts or stops a Windows service.
rem Arguments: ServiceName ActionName (start or stop), positional or as Name=value words.
rem Exit codes: 0 done, 1 general error or wrong arguments.
setlocal
set ServiceName=%~1
set ActionName=%~2
set "NAME="
:args
if "%~1"=="" goto run
set "NEXT="
for %%N in (ServiceName ActionName) do if /i "%~1"=="%%N" set "NEXT=%%N"
if defined NEXT (set "%NEXT%=") else if defined NAME call set "%%NAME%%=%~1"
set "NAME=%NEXT%"
shift
goto args
:run
if "%ServiceName%"=="" exit /b 1
if /i not "%ActionName%"=="start" if /i not "%ActionName%"=="stop" exit /b 1
net %ActionName% "%ServiceName%"
if errorlevel 1 (
  sc query "%ServiceName%"
  exit /b 1
)
sc query "%ServiceName%"
exit /b 0
