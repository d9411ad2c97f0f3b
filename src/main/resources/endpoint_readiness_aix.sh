#!/bin/ksh
# Built-in script: collects the patching readiness data of an AIX endpoint: whether it is a NIM client
# (hasSubscription) and its update source /usr/sys/inst.images with the number of filesets it holds and whether
# it carries fix information (instfix).
# Prints {"status":"OK","hasSubscription","repositories":[{"repoId","enabled","numPackages","hasUpdateInfo"}]},
# or {"status":"ERROR","errorDetails"}.
# Exit codes: 0 no errors, 1 general error.
if [ "$(uname -s)" != "AIX" ]; then
    echo '{"status":"ERROR","errorDetails":"Not an AIX endpoint"}'
    exit 1
fi
src=/usr/sys/inst.images
[ -s /etc/niminfo ] && sub=true || sub=false
printf '{"status":"OK","hasSubscription":%s,"repositories":[' $sub
if [ -d $src ]; then
    count=$(installp -Lcd $src 2>/dev/null | grep -vc '^#')
    [ -n "$(instfix -T -d $src 2>/dev/null)" ] && info=true || info=false
    printf '{"repoId":"%s","enabled":true,"numPackages":%d,"hasUpdateInfo":%s}' $src "${count:-0}" $info
fi
echo ']}'
exit 0
