#!/bin/sh
# Stand-in for a grid Certificate Authority, which can't be had here: makes a throwaway CA,
# a user certificate with an unencrypted key and a host certificate (for a GridFTP server)
# with openssl, in the layout jglobus reads, into the folder given (default ./gsi).
# It prints the settings that point the programs at them: eval "$(sh stubs/make-credentials.sh DIR)"
set -e
dir=$(mkdir -p "${1:-gsi}" && cd "${1:-gsi}" && pwd)
cd "$dir"
mkdir -p certificates
if [ ! -f ca.pem ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/O=Grid/CN=Test CA" \
		-keyout ca.key -out ca.pem 2>/dev/null
	for name in user host; do
		[ $name = user ] && subj="/O=Grid/OU=Test/CN=Test User" || subj="/O=Grid/OU=Test/CN=localhost"
		openssl req -newkey rsa:2048 -nodes -subj "$subj" -keyout ${name}key.pem -out $name.csr 2>/dev/null
		printf 'basicConstraints=CA:FALSE\nkeyUsage=digitalSignature,keyEncipherment,dataEncipherment\n' > ext.cnf
		openssl x509 -req -in $name.csr -CA ca.pem -CAkey ca.key -CAcreateserial -days 365 \
			-extfile ext.cnf -out ${name}cert.pem 2>/dev/null
		rm -f $name.csr ext.cnf
	done
	openssl rsa -in userkey.pem -traditional -out userkey.pem 2>/dev/null
	chmod 600 userkey.pem hostkey.pem
	# jglobus reads the old subject hash, the GridFTP server the new one
	for hash in $(openssl x509 -in ca.pem -noout -subject_hash_old -subject_hash); do
		cp ca.pem certificates/$hash.0
		printf '%s\n' "access_id_CA X509 '/O=Grid/CN=Test CA'" "pos_rights globus CA:sign" \
			"cond_subjects globus '\"/O=Grid/*\"'" > certificates/$hash.signing_policy
	done
	echo "\"/O=Grid/OU=Test/CN=Test User\" $(id -un)" > grid-mapfile
fi
echo "export X509_CERT_DIR=$dir/certificates X509_USER_CERT=$dir/usercert.pem X509_USER_KEY=$dir/userkey.pem X509_USER_PROXY=$dir/proxy.pem"
echo "export GSI_OPTS='-DX509_CERT_DIR=$dir/certificates -DX509_USER_CERT=$dir/usercert.pem -DX509_USER_KEY=$dir/userkey.pem -DX509_USER_PROXY=$dir/proxy.pem'"
