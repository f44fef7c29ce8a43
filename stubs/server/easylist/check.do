{"easylists":[
{"id":"easylist","name":"English List","desc":"Ads on English-language sites","default":true,"file":"easylist","url":"easylist/easylist.esy","md5":"bae49bb347aa460b33a17297d9f75e2d"},
{"id":"mobile_ads","name":"Mobile Ads Filter","desc":"Ads in mobile apps and sites","default":true,"file":"mobile_ads","url":"easylist/mobile_ads.esy","md5":"4796ee5d191cf9880c5e20bf7243f40d"},
{"id":"easylistgermany","name":"German List","desc":"Ads on German-language sites","default":false,"file":"easylistgermany","url":"easylist/easylistgermany.esy","md5":"1ffac0085c05572e279d992fb0fe04cc"}
]}
