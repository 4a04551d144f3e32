#!/usr/bin/env bash
# Starts an applet as its users do: the server stand-in (unless one runs on the port already) and the
# host stand-in on the applet's page, with what the browser's Java plug-in set: the page-script
# stand-in (modules limited), all permissions, a temp directory ending with /, javax.jnlp.
# Usage: stubs/run.sh PAGE [name=value ...]
#   PAGE: scanner, fileuploader, filedownloader, keyuploader, studyuploader or viewerversion
#   name=value: params added to or overriding the page's; name= drops one
# Settings: SERVER_PORT (8765), SCANNER_GLASS (stubs/glass: the scanner's pages),
#   WINDOWS_HOME (/tmp/windows-standin: the registry stand-in), PROCESSOR_ARCHITECTURE (AMD64).
cd "$(dirname "$0")/.." || exit 1
port=${SERVER_PORT:-8765}
page=$1
shift
mkdir -p target/run-tmp
cp=target/classes:stubs/target/ep-clients-stubs-1.0.jar:/usr/share/icedtea-web/javaws.jar
opts=(--limit-modules java.se,jdk.httpserver -Djava.security.policy==stubs/all.policy
      "-Djava.io.tmpdir=$PWD/target/run-tmp/" "-Dscanner.glass=${SCANNER_GLASS:-$PWD/stubs/glass}" "-Dserver.port=$port")
if ! (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
  java "${opts[@]}" -cp "$cp" standin.WebServer &
  for i in $(seq 50); do (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done
fi
if [ "$page" = viewerversion ]; then
  # Windows is this applet's host: its reg and rundll32, its name and processor
  export PATH=$PWD/stubs/windows:$PATH PROCESSOR_ARCHITECTURE=${PROCESSOR_ARCHITECTURE:-AMD64}
  opts+=("-Dhost.os.name=Windows 10")
fi
exec java "${opts[@]}" -cp "$cp" standin.AppletHost "http://127.0.0.1:$port/files/pages/$page.html" "$@"
