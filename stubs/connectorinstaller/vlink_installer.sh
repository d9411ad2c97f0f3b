# Stands in for the connector installer that the SSH, WinRM/SMB and vSphere drivers copy to an endpoint
# and run there (from the server's bin folder, system.bin-dir). It records what an installed connector
# reports back to the server: the channel folder it made beside itself, a status file with the core id
# and connector version it was given, and the install state file named by its -out= argument.
# Copy it to <bin folder>/vlink_installer_linux_x64_<version>.sh and <bin folder>/vlink-win-x64-<version>.exe,
# <version> being the connector (vlink) package's version; on a Windows-like endpoint (the WinRM stand-in)
# it runs with sh in C:\Windows\Temp.
version=$(basename "$0" | sed 's/^vlink[-_a-z]*_\{0,1\}x64[-_]\([0-9.]*[0-9]\).*/\1/')
for a in "$@"; do
    case "$a" in
        *install_state.*) out=${a#*=} ;;
        -coreid=*) core=${a#*=} ;;
    esac
done
u=${out#install_state.}; u=${u%.txt}; d=$(cd "$(dirname "$0")" && pwd)
case "$d" in */Windows/Temp) chan='C:\Windows\Temp\channel' ;; *) chan="$d/channel" ;; esac
mkdir -p "$d/channel"
printf 'seqNumber: 1\nchannelDirPath: "%s"\ninstallStatus { currentVlink { vlinkCoreId: "%s" vlinkVersion: "%s" } }\n' \
    "$(printf %s "$chan" | sed 's/\\/\\\\/g')" "$core" "$version" > "$d/status.$u.txt"
printf 'code=0\nchannel=%s\n' "$chan" > "$d/$out"
