#!/usr/bin/env bash
# Starts the Eclipse IDE workbench with this plug-in installed, on the workspace folder given as
# the argument. It builds the plug-in when needed, lays out in target/bundles the bundles that the
# pom copies from Maven and the plug-in jar, and writes the configuration in target/eclipse.
# Every jar in target/bundles is installed, so a fragment dropped there is loaded too.
set -euo pipefail
workspace=$(realpath -m "${1:?usage: start-eclipse.sh WORKSPACE}")
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-$(dpkg --print-architecture)}
bundles=$PWD/target/bundles

jar=target/com.intel.launchers.main-1.0.0.jar
if [ ! -f "$jar" ] || [ -n "$(find pom.xml plugin.xml META-INF icons resources src/main -newer "$jar")" ]; then
	mvn -B -q -DskipTests package
fi
cp "$jar" "$bundles/"

# The Batik jars carry no OSGi manifest: their classes go into one bundle org.apache.batik.css,
# which org.eclipse.e4.ui.css.core requires.
batik=$bundles/org.apache.batik.css-1.20.0.jar
if [ ! -f "$batik" ]; then
	classes=target/batik-classes
	rm -rf "$classes" && mkdir -p "$classes"
	(cd "$classes" && for j in ../batik/*.jar; do "$JAVA_HOME/bin/jar" xf "$j"; done)
	rm -rf "$classes/META-INF"
	exports=$(cd "$classes" && find . -name '*.class' -printf '%h\n' | sort -u | sed 's|^\./||; s|/|.|g' |
		sed '/^org\.w3c\.css\.sac/s/$/;version="1.3.0"/; /;version/!s/$/;version="1.20.0"/' | paste -sd,)
	{
		printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.20.0\n'
		echo "Export-Package: $exports" | fold -w 70 | sed '2,$s/^/ /'
	} > target/batik.mf
	"$JAVA_HOME/bin/jar" cfm "$batik" target/batik.mf -C "$classes" .
fi

# A new configuration each start, so that the framework installs the jars as they are now.
config=$PWD/target/eclipse/configuration
rm -rf "$config" && mkdir -p "$config"
entries=
for j in "$bundles"/*.jar; do
	case $(basename "$j") in
		org.eclipse.osgi-[0-9]*) continue ;;
		org.apache.felix.scr-*) mark=@1:start ;;
		org.eclipse.equinox.common-* | org.eclipse.equinox.event-*) mark=@2:start ;;
		org.eclipse.core.runtime-*) mark=@start ;;
		*) mark= ;;
	esac
	entries+=${entries:+,}reference\\:file\\:$j$mark
done
cat > "$config/config.ini" <<INI
osgi.bundles=$entries
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
INI

exec "$JAVA_HOME/bin/java" -jar "$bundles"/org.eclipse.osgi-[0-9]*.jar -configuration "file:$config" \
	-data "$workspace" -consoleLog
