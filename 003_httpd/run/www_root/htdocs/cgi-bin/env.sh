#!/bin/sh
# CGI test script: prints its CGI environment, and a POST body
echo "Status: 200 Script-OK"
echo "Content-Type: text/plain"
echo "X-Script: env.sh"
echo ""
echo "REQUEST_METHOD=$REQUEST_METHOD"
echo "QUERY_STRING=$QUERY_STRING"
echo "PATH_INFO=$PATH_INFO"
echo "SCRIPT_NAME=$SCRIPT_NAME"
echo "SERVER_PORT=$SERVER_PORT"
echo "REMOTE_ADDR=$REMOTE_ADDR"
echo "CONTENT_LENGTH=$CONTENT_LENGTH"
if [ "$REQUEST_METHOD" = "POST" ]; then
	echo "BODY:"
	/bin/cat
fi
