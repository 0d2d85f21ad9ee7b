@echo off
rem Firebird 4 backup: "backupFB4.cmd OFFICINE.FDB" makes OFFICINE.FDB.FBK, both in this folder
"C:\Program Files\Firebird\Firebird_4_0\gbak.exe" -b -v -user SYSDBA -password masterkey "%~dp0%~1" "%~dp0%~1.FBK"
