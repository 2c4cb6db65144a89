#!/usr/bin/env bash
# Prepara il sostituto dei siti (stubs/): un certificato per i nomi dei siti, il trust store che
# lo accetta, il file hosts che punta quei nomi a questa macchina e l'APK dell'aggiornamento,
# cioe' l'APK delle risorse firmato con una chiave sostitutiva.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/sito P=pesca-finto
NOMI="sito-gare.example gare-pesca.example updates.example www.arcipesca.it www.fipsascremona.it
  www.fipsas.re.it fipsasva.it fipsas.it www.aics.it www.aicsvicenza.it www.fipsas.pr.it"
mkdir -p $T
if [ ! -f $T/fiducia.p12 ]; then
  san=$(printf 'dns:%s,' $NOMI)
  keytool -genkeypair -alias sito -keyalg RSA -validity 3650 -dname CN=sito-gare.example -ext "SAN=${san%,}" \
    -keystore $T/server.p12 -storetype PKCS12 -storepass $P -keypass $P
  keytool -exportcert -alias sito -keystore $T/server.p12 -storepass $P -file $T/server.cer
  keytool -genkeypair -alias firma -keyalg RSA -validity 3650 -dname CN=Pesca \
    -keystore $T/firma.p12 -storetype PKCS12 -storepass $P -keypass $P
  keytool -importcert -noprompt -alias sito -file $T/server.cer -keystore $T/fiducia.p12 -storetype PKCS12 -storepass $P
fi
echo 127.0.0.1 localhost "$HOSTNAME" $NOMI > $T/hosts
jarsigner -keystore $T/firma.p12 -storepass $P -signedjar $T/PescaWelsarex.apk target/risorse.apk firma > /dev/null
