@echo off
rem Firebird 4 restore: "restoreFB4.cmd TARIF.FDB.FBK" makes TARIF.FDB.FBK.FDB, both in this folder
"C:\Program Files\Firebird\Firebird_4_0\gbak.exe" -c -v -user SYSDBA -password masterkey "%~dp0%~1" "%~dp0%~1.FDB"
