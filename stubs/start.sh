#!/usr/bin/env bash
# Starts the Build Manager on this machine with its stand-ins:
# - GreenMail standalone as the mail server (SMTP 3025, IMAP 3143);
# - a static artifact repository (python3 -m http.server on 8081) over data/artifacts, holding the
#   stand-in builder from stubs/builder, which the application downloads at start;
# - the license repository address pointed at http://localhost:8089, where nothing serves licenses.
set -euo pipefail
cd "$(dirname "$0")/.."

mvn -B -q -f stubs/builder/pom.xml package
repo=data/artifacts/com/nordeno/jd-create-jar-files/1.2.0
mkdir -p "$repo"
cp stubs/builder/target/jd-create-jar-files-1.2.0.jar "$repo/"
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory=data/greenmail

trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.hostname=127.0.0.1 \
    -Dgreenmail.users=buildmanager:buildmanager@localhost -Dgreenmail.users.login=email \
    -Dgreenmail.api.port=8025 -jar data/greenmail/greenmail-standalone-1.6.15.jar > data/greenmail/greenmail.log 2>&1 &
python3 -m http.server 8081 --bind 127.0.0.1 --directory data/artifacts > data/artifacts.log 2>&1 &
until (echo > /dev/tcp/127.0.0.1/3025) 2>/dev/null; do sleep 1; done

mvn -B spring-boot:run -Dspring-boot.run.jvmArguments="-Dapp.github-api-url=http://localhost:8089"
