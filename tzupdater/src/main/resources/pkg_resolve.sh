#!/bin/ksh
# Registers the replaced time zone files of a runtime with the package database, for the package
# that owns the java binary given as the only argument (Solaris).
java=$1
[ -f "$java" ] || { echo "usage: pkg_resolve.sh <runtime>/bin/java"; exit 1; }
pkg=$(pkgchk -l -p "$java" 2>/dev/null | nawk '/following packages/ { getline; print $1; exit }')
[ -n "$pkg" ] || { echo "$java belongs to no package: nothing to register"; exit 0; }
lib=$(cd "$(dirname "$java")/../lib" && pwd)
find "$lib/zi" "$lib/tzdb.dat" -type f 2>/dev/null | while read f; do
    installf "$pkg" "$f" f
done
installf -f "$pkg"
