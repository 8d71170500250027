// 各页共用：$(id) 取元素，show 把调用和传入的内容记到 #log，c(f, ...) 调用本页的 bridge B（各页自己定义 var B）
function $(id){return document.getElementById(id)}
function show(n,s){$('log').textContent=n+': '+s+'\n'+$('log').textContent}
function c(f){var a=[].slice.call(arguments,1);try{var r=B[f].apply(B,a);if(r!==undefined)show(f,r);return r}catch(e){show(f,'出错 '+e.message)}}
