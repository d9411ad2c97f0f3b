@echo off
rem Built-in script: starts or stops a Windows service.
rem Arguments: ServiceName ActionName (start or stop).
rem Exit codes: 0 done, 1 general error or wrong arguments.
if "%~1"=="" exit /b 1
if /i not "%~2"=="start" if /i not "%~2"=="stop" exit /b 1
net %~2 "%~1"
if errorlevel 1 (
  sc query "%~1"
  exit /b 1
)
sc query "%~1"
exit /b 0
