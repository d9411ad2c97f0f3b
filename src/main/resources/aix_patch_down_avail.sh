#!/bin/ksh
# Built-in script: checks whether the given AIX fixes (APARs) are available from IBM, or downloads them into the
# update source /usr/sys/inst.images (the NIM lpp_source directory on a NIM master), with SUMA.
# Arguments: Action (check or download) PatchesList (space-separated fix ids), or Action=... PatchesList=... (the words
# after PatchesList= up to the next Action= belong to the list).
# Prints one line per fix.
# Exit codes: 0 every fix available (or downloaded), 1 general error or a fix not available (or not downloaded).
[ "$(uname -s)" = "AIX" ] || { echo "Not an AIX endpoint"; exit 1; }
action=$1 list=$2
for a; do
    case "$a" in
    Action=*) action=${a#*=} inlist= ;;
    PatchesList=*) list=${a#*=} inlist=1 ;;
    *) [ -n "$inlist" ] && list="$list $a" ;;
    esac
done
set -- "$action" "$list"
case "$1" in check) action=Preview ;; download) action=Download ;; *) echo "Action must be check or download: $1"; exit 1 ;; esac
[ -n "$2" ] || { echo "PatchesList is required"; exit 1; }
result=0
for fix in $2; do
    out=$(suma -x -a RqType=APAR -a RqName="$fix" -a Action=$action -a DLTarget=/usr/sys/inst.images 2>&1)
    # SUMA ends with a summary: "<n> downloaded", "<n> failed", "<n> skipped" (already in the directory)
    ok=$(echo "$out" | awk '$2 == "downloaded" || $2 == "skipped" { n += $1 } $2 == "failed" { f += $1 } END { print (n > 0 && f == 0) ? "yes" : "no" }')
    if [ "$ok" = yes ]; then
        echo "$fix: $([ $action = Preview ] && echo available || echo downloaded)"
    else
        echo "$fix: not $([ $action = Preview ] && echo available || echo downloaded): $(echo "$out" | tail -n 1)"
        result=1
    fi
done
exit $result
