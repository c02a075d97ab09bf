#!/bin/sh
# Stands in for a gateway name server host: runs the service program of the sample install
# folder gateway/, which only waits until it is stopped (Ctrl-C or kill).
exec sh "$(cd "$(dirname "$0")" && pwd)/gateway/bin/siebsvc"
