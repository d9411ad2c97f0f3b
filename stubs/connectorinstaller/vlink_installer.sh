# Stands in for the connector installer that the SSH, WinRM/SMB and vSphere drivers copy to an endpoint
# and run there (from the server's bin folder, system.bin-dir). It installs the connector as the real one does:
# it makes the channel folder beside itself (with its commands/ and status/ folders), starts the connector
# (the stand-in of stubs/agent, working in the channel folder) with the server URL (-coreserverurl) and core id
# (-coreid) it was given and the endpoint's OS, waits until the connector has registered with the server, and then
# writes what the server reads back: a status file with the core id, the connector version ("vlink <version>"),
# the OS and the channel folder, and the install state file named by its -out= argument. The connector and the status name the
# channel folder as the endpoint does: its first argument (the folder the driver copied it to) with channel/, so /tmp/channel
# where the vCenter stand-in runs it from a guest folder here.
# The connector stand-in is started by the launch script named by -standin=<file> (the server adds it to the
# command line from system.vlink-install-command-arguments of branovia.config.xml): a shell script that starts
# stubs/agent with the arguments it is given, e.g. exec java -cp ... AgentStandIn.java "$@" (see README).
# Copy it to <bin folder>/vlink_installer_linux_x64_<version>.sh and <bin folder>/vlink-win-x64-<version>.exe,
# <version> being the connector (vlink) package's version; on a Windows-like endpoint (the WinRM stand-in)
# it runs with sh in C:\Windows\Temp and reports a Windows OS. On Linux the SSH connector runs it as
# "<file> <temp dir> sudopassword <password> | sudonopassword | nosudo <options>", and it starts the connector with sudo.
version=$(basename "$0" | sed 's/^vlink[-_a-z]*_\{0,1\}x64[-_]\([0-9.]*[0-9]\).*/\1/')
for a in "$@"; do
    case "$a" in
        *install_state.*) out=${a#*=} ;;
        -coreid=*) core=${a#*=} ;;
        -coreserverurl=*) url=${a#*=}; url=${url%%;*}; url=${url%/} ;;
        -standin=*) standin=${a#*=} ;;
    esac
done
u=${out#install_state.}; u=${u%.txt}; d=$(cd "$(dirname "$0")" && pwd)
case "$d" in */Windows/Temp) chan='C:\Windows\Temp\channel' ;; *) chan="$1/channel" ;; esac
case "$(basename "$0")" in vlink-win*) os='Microsoft Windows' ;; *) os=$(sed -n 's/^PRETTY_NAME="\{0,1\}\([^"]*\)"\{0,1\}$/\1/p' /etc/os-release | sed 's|GNU/||') ;; esac
case "$2" in
    sudopassword) pw=$3; run() { printf '%s\n' "$pw" | sudo -S -p '' "$@"; } ;;
    sudonopassword) run() { sudo -n "$@"; } ;;
    *) run() { "$@"; } ;;
esac
# a fresh install: what an earlier connector left in the channel folder goes
run rm -rf "$d/channel"
mkdir -p "$d/channel/commands" "$d/channel/status"
log="$d/channel/connector.log"
: > "$log"
# the connector keeps none of the installer's streams open, so the driver that runs the installer sees it end
(exec < /dev/null >> "$log" 2>&1; run setsid -w sh "$standin" "$url" "$d/channel" "$(hostname)" "$os" "$core" "$chan") &
started=$! i=0
while ! grep -q "registered as" "$log" && kill -0 $started 2> /dev/null && [ $i -lt 300 ]; do sleep 1; i=$((i + 1)); done
if grep -q "registered as" "$log"; then
    printf 'seqNumber: 1\nchannelDirPath: "%s"\ninstallStatus { currentVlink { vlinkCoreId: "%s" vlinkVersion: "vlink %s" hostDns: "%s" osver: "%s" osArch: "%s" } }\n' \
        "$(printf %s "$chan" | sed 's/\\/\\\\/g')" "$core" "$version" "$(hostname)" "$os" "$(uname -m)" > "$d/status.$u.txt"
    printf 'packageManagerStatus { packageStore { packageCollection { packages { packageMeta { id { uniqueName: "vlink_%s" payloadName: "vlink" payloadVersion: "%s" } } } } } }\n' \
        "$version" "$version" >> "$d/status.$u.txt"
    printf 'code=0\nchannel=%s\n' "$chan" > "$d/$out"
else
    printf 'code=1\nmsgid=connector_not_registered\nerror=the connector did not register with %s\n' "$url" > "$d/$out"
fi
