{"result":[
{"adtype":"GDT","bannerKey":"gdt-app-id","sspBannerKey":"gdt-banner"},
{"adtype":"BAIDU","bannerKey":"baidu-app-sid","bannerPercent":"100","interstitialKey":"baidu-interstitial","interstitialPercent":"50","sspOther":"baidu-splash","sspVidoKey":"baidu-video","sspInterstitialKey":"baidu-ssp-interstitial","sspBannerKey":"baidu-banner"}
]}
