{"about":"stand-in list server: the privacy lists config, served from stubs/server by python3 -m http.server","easylists":[
{"id":"easyprivacy","name":"EasyPrivacy","desc":"Tracking scripts and web bugs","default":true,"file":"easyprivacy","url":"privacylist/easyprivacy.esy","md5":"e9bb5f1e1c99c8e0c86fad7aa0d963c0"}
]}
