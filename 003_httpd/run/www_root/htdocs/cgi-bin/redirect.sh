#!/bin/sh
# CGI test script: redirects the client
echo "Location: http://127.0.0.1/index.html"
echo ""
