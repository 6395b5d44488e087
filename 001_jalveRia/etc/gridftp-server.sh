#!/bin/sh
# Starts Debian's GridFTP server in the background on 127.0.0.1:PORT (default 2811), with the
# host credential, CA and grid-mapfile that stubs/make-credentials.sh made in GSI_DIR; the
# users' folder is /home/globus (sydavo.client.DataTransfer uses /home/globus/sydavoFiles).
# Installs globus-gridftp-server-progs if needed. Usage: sh gridftp-server.sh GSI_DIR [PORT]
set -e
command -v globus-gridftp-server >/dev/null || { apt-get update; DEBIAN_FRONTEND=noninteractive apt-get install -y globus-gridftp-server-progs; }
mkdir -p /home/globus/sydavoFiles
G=$(cd "$1" && pwd)
# jglobus 2.1.0 shakes hands with TLSv1 and old cipher suites only, and makes 512-bit proxies
printf '%s\n' 'openssl_conf = c' '[c]' 'ssl_conf = s' '[s]' 'system_default = d' '[d]' \
	'MinProtocol = TLSv1' 'CipherString = DEFAULT@SECLEVEL=0' > "$G/openssl.cnf"
OPENSSL_CONF=$G/openssl.cnf GLOBUS_GSSAPI_MIN_TLS_PROTOCOL=TLS1_VERSION_DEPRECATED GLOBUS_GSSAPI_CIPHERS='ALL:eNULL:@SECLEVEL=0' \
X509_USER_CERT=$G/hostcert.pem X509_USER_KEY=$G/hostkey.pem X509_CERT_DIR=$G/certificates GRIDMAP=$G/grid-mapfile \
	globus-gridftp-server -S -p ${2:-2811} -control-interface 127.0.0.1 -data-interface 127.0.0.1 \
	-allow-root -home-dir /home/globus -l "$G/gridftp.log" -pidfile "$G/gridftp.pid"
