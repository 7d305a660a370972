# 1B Mail: applies a downloaded MSI update (started by MsiApplier, see update/MsiApplier.kt).
# Waits for the app to exit, runs msiexec, writes the result the app reads on its next start
# (Updater.readResult: {ok, from, to, code, log}) and starts the app again.
param(
    [int]$AppPid,
    [string]$Msi,
    [string]$InstallDir,
    [string]$Exe,
    [string]$Result,
    [string]$Log,
    [string]$From,
    [string]$To,
    [string]$Ui = "passive"
)

# The app quits once this script is launched; wait for it (at most two minutes).
try { Wait-Process -Id $AppPid -Timeout 120 -ErrorAction SilentlyContinue } catch { }

$uiArg = if ($Ui -eq "quiet") { "/qn" } else { "/passive" }
$p = Start-Process -FilePath "msiexec.exe" -Wait -PassThru -ArgumentList @(
    "/i", "`"$Msi`"", $uiArg, "/norestart", "/l*v", "`"$Log`"", "INSTALLDIR=`"$InstallDir`""
)
$code = $p.ExitCode
# 0 = done, 3010 = done, a reboot is pending.
$ok = ($code -eq 0) -or ($code -eq 3010)

@{ ok = $ok; from = $From; to = $To; code = $code; log = $Log } |
    ConvertTo-Json -Compress | Set-Content -Path $Result -Encoding UTF8

Start-Process -FilePath $Exe
