#!/usr/bin/env bash
# Starts a real Eclipse IDE (Debian's Eclipse 4.26) with the plug-in, its stand-ins (stubs/) and the example
# bundle (example/) that starts the web server as the zalteNex IDE does. Under Xvfb when there is no display.
set -euo pipefail
cd "$(dirname "$0")"
here=$(pwd)
packages="xvfb libgtk-3-0 libeclipse-ui-ide-application-java libeclipse-ui-navigator-resources-java
	libeclipse-core-net-java libbatik-java libequinox-event-java libcommons-jxpath-java
	libeclipse-emf-ecore-change-java maven"
if ! dpkg -s $packages >/dev/null 2>&1; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $packages >/dev/null
fi
mvn -B -q -f stubs/pom.xml install
mvn -B -q install -DskipTests
mvn -B -q -f example/pom.xml package -Dswt.fragment=org.eclipse.swt.gtk.linux.$(uname -m)

run=$here/example/target/eclipse
mkdir -p "$run/configuration"
# The bundles, each symbolic name once: those from Maven Central and the built ones first (so Debian's SWT,
# too old for org.eclipse.jface.text, is left out), then Debian's; the framework itself is not one of them
declare -A seen=([org.eclipse.osgi]=1)
bundles=""
for jar in example/target/host/*.jar example/target/com.zaltenex.webserver.example-*.jar /usr/lib/eclipse/plugins/*.jar /usr/share/java/*.jar; do
	jar=$(readlink -f "$jar")
	name=$(unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | tr -d '\r' | sed -e ':a;N;$!ba;s/\n //g' \
		| sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
	[ -n "$name" ] && [ -z "${seen[$name]:-}" ] || continue
	seen[$name]=1
	case $name in
		org.eclipse.core.runtime) start=@start ;;
		org.eclipse.equinox.common|org.eclipse.equinox.event|org.apache.felix.scr) start=@2:start ;;
		*) start= ;;
	esac
	bundles="$bundles${bundles:+,}reference:file:$jar$start"
done
cat > "$run/configuration/config.ini" <<INI
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

# The web client root and the registry of the zalteNex of this machine, for the stand-ins. Equinox's launcher,
# unlike eclipse-osgi.jar's own main, stops the framework (and so the web server) when the IDE is closed
command=(java -Dcom.iizix.js.root="$here/example/webclient" -Dcom.iizix.jetty.instances="$run/instances"
	-Dcom.iizix.server.acme.folder="$run/acme" -Dosgi.framework=file:/usr/share/java/eclipse-osgi.jar
	-jar example/target/launcher.jar -configuration "file:$run/configuration" -data "$run/workspace"
	-consoleLog)
if [ -n "${DISPLAY:-}" ]; then
	exec "${command[@]}"
fi
exec xvfb-run -a -s "-screen 0 1280x1024x24" "${command[@]}"
