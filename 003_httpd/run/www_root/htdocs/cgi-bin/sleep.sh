#!/bin/sh
# CGI test script: runs past cgi_timeout
exec /bin/sleep 60
