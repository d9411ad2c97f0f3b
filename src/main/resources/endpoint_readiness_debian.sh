#!/bin/sh
# Built-in script: collects the patching readiness data of a Debian endpoint: its enabled apt repositories
# (release/component, as in sources) and the number of packages in each one's downloaded index.
# Prints {"status":"OK","repositories":[{"repoId","enabled","numPackages"}]}, or {"status":"ERROR","errorDetails"}.
# Exit codes: 0 no errors, 1 general error.
command -v apt-get >/dev/null 2>&1 || { echo '{"status":"ERROR","errorDetails":"apt-get was not found"}'; exit 1; }
apt-get indextargets --format '$(RELEASE)/$(COMPONENT) $(FILENAME)' 'Created-By: Packages' | while read -r repo file; do
    echo "$repo $(/usr/lib/apt/apt-helper cat-file "$file" 2>/dev/null | grep -c '^Package:')"
done | awk '{ if (!($1 in count)) order[n++] = $1; count[$1] += $2 }
END { printf "{\"status\":\"OK\",\"repositories\":["
    for (i = 0; i < n; i++) printf "%s{\"repoId\":\"%s\",\"enabled\":true,\"numPackages\":%d}", i ? "," : "", order[i], count[order[i]]
    print "]}" }'
