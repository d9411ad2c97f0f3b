#!/bin/sh
# Built-in script: configures a Linux endpoint to take its packages from a local repository server at RepoAddress
# (IP or host name, served over HTTP as http://RepoAddress/<os id>/...), then refreshes the package metadata:
#   yum/dnf (RHEL, AlmaLinux, Oracle Linux): /etc/yum.repos.d/local-repository.repo, .../<os id>/<major version>/<arch>/
#   apt (Ubuntu): /etc/apt/sources.list.d/local-repository.list, suites <codename>, -updates and -security.
# Arguments: RepoAddress, or RepoAddress=...
# Exit codes: 0 no errors, 1 general error, 95 unsupported OS.
set -- "${1#RepoAddress=}"
[ -n "$1" ] || { echo "RepoAddress is required"; exit 1; }
. /etc/os-release 2>/dev/null
if command -v apt-get >/dev/null 2>&1; then
    [ "$ID" = "ubuntu" ] && comps="main restricted universe multiverse" || comps=main
    for suite in "$VERSION_CODENAME" "$VERSION_CODENAME-updates" "$VERSION_CODENAME-security"; do
        echo "deb http://$1/$ID $suite $comps"
    done > /etc/apt/sources.list.d/local-repository.list || exit 1
    apt-get -q update || exit 1
elif pm=$(command -v dnf || command -v yum); then
    printf '[local-repository]\nname=Local repository %s\nbaseurl=http://%s/%s/%s/$basearch/\nenabled=1\ngpgcheck=1\n' \
        "$1" "$1" "$ID" "${VERSION_ID%%.*}" > /etc/yum.repos.d/local-repository.repo || exit 1
    $pm -q -y makecache || exit 1
else
    exit 95
fi
echo "Local repository $1 configured"
exit 0
