{"about":"stand-in list server: the filter lists config, served from stubs/server by python3 -m http.server","easylists":[
{"id":"english","name":"English List","desc":"Ads on English-language sites and apps","default":true,"url":"easylist/easylist.esy","md5":"96735c4a4d6ce1b91d25e24d503f844c","file":"easylist"},
{"id":"filter","name":"Filter List","desc":"Ad servers and trackers on all sites","default":true,"url":"easylist/filterlist.esy","md5":"7e10e021cf2600bee1069fbd5b1df6ee","file":"filterlist"},
{"id":"mobile","name":"Mobile Ads Filter","desc":"Ads inside mobile apps","default":true,"url":"easylist/mobileads.esy","md5":"4796ee5d191cf9880c5e20bf7243f40d","file":"mobileads"},
{"id":"annoyances","name":"Annoyances","desc":"Cookie notices, pop-ups and newsletter prompts","default":false,"url":"easylist/annoyances.esy","md5":"45dffb61fbbf9e9b108b7e49349bd7f9","file":"annoyances"},
{"id":"social","name":"Social Widgets","desc":"Like and share buttons of social networks","default":false,"url":"easylist/social.esy","md5":"d10b4e16924fc120b02f99c9dc70861b","file":"social"}
]}
