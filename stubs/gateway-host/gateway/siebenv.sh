# Stands in for the environment file of a gateway name server install folder.
SIEBEL_GATEWAY=localhost:2320; export SIEBEL_GATEWAY
