#!/bin/sh
# Packs examples/sample-project as a project jar for TranslatorProject(InputStream):
#   META-INF/MANIFEST.MF   main attribute "Prefix: <prefix>" (read by JarProjectClassLoader)
#   <prefix>/_FILE_LIST    one entry a line, relative to <prefix> (read by ClasspathProjectManager
#                          and ResourceArchive); it lists itself, Prolog and the content files
#   <prefix>/Prolog        the LibraryProlog (project key, version, prefix, role)
#   <prefix>/...           the project's definition folders (all files of the project directory
#                          except the .tpj and metadata.xtra, which the Prolog replaces)
# The prefix is the project key, so no "<<Redirect to Prefix>>" file list is needed.
# Usage: examples/build-sample-jar.sh [output jar]   (default target/sample-project.jar)
set -e
cd "$(dirname "$0")/.."
PREFIX=com.example.sample
VERSION=1.0.0
OUT=${1:-target/sample-project.jar}
WORK=target/sample-project-jar
rm -rf "$WORK"
mkdir -p "$WORK/$PREFIX" "$(dirname "$OUT")"
(cd examples/sample-project && find . -type f ! -name '*.tpj' ! -name metadata.xtra) | while read -r f; do
    mkdir -p "$WORK/$PREFIX/$(dirname "$f")"
    cp "examples/sample-project/$f" "$WORK/$PREFIX/$f"
done
cat > "$WORK/$PREFIX/Prolog" <<PROLOG
<LibraryProlog>
    <ProjectKey>$PREFIX</ProjectKey>
    <LibraryVersion>$VERSION</LibraryVersion>
    <Prefix>$PREFIX</Prefix>
    <LibraryRole>Application Entry Point</LibraryRole>
    <LibraryName>$PREFIX</LibraryName>
</LibraryProlog>
PROLOG
(cd "$WORK/$PREFIX" && { echo _FILE_LIST; find . -type f | sed 's|^\./||' | LC_ALL=C sort; }) > "$WORK/_FILE_LIST"
mv "$WORK/_FILE_LIST" "$WORK/$PREFIX/_FILE_LIST"
printf 'Manifest-Version: 1.0\nPrefix: %s\n' "$PREFIX" > "$WORK/MANIFEST.MF"
rm -f "$OUT"
jar --create --file "$OUT" --manifest "$WORK/MANIFEST.MF" -C "$WORK" "$PREFIX"
echo "Project jar written to $OUT"
