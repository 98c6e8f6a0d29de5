#!/usr/bin/env bash
# Runs the msign host example on one SoftHSM2 token in a temporary folder; arguments: the devices
# plugged in, by configuration name (bit4id touchsign citizencard gemalto safenet), and -Dsettings.
set -e
cd "$(dirname "$0")/.."
d=$(mktemp -d)
trap 'rm -rf "$d"' EXIT
export SOFTHSM2_CONF=$d/softhsm2.conf
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=$d/cp
o=(); a=(); for x; do [[ $x = -D* ]] && o+=("$x") || a+=("$x"); done
java -cp "target/classes:$(cat $d/cp)" -Dmsign.device.root=$d -Djava.security.properties=stubs/smartcardio.security \
	"${o[@]}" softhsm.SoftHsmToken "${a[@]}"
