// Stand-in for the Baize app's backend, which can't be had here: the fortunes the stand-in's daily
// fortune draws from (its data file, written for this build).
package com.garnonex.baize.backend

class FortuneText(val id: String, val title: String, val message: String, val suggestion: String)

val FORTUNES = listOf(
    FortuneText("f_01", "晴川", "今天适合慢一点，把心放在眼前的小事上。", "给自己泡一杯热茶，安静喝完。"),
    FortuneText("f_02", "远山", "路虽远，行则将至；每一步都算数。", "写下今天最想完成的一件事。"),
    FortuneText("f_03", "微光", "小小的善意，会在不经意间回到你身边。", "对身边的人说一句谢谢。"),
    FortuneText("f_04", "流云", "不必事事都有答案，随风走走也很好。", "饭后出门散步十分钟。"),
    FortuneText("f_05", "春水", "心里有光，日子就会亮起来。", "整理一下书桌，留出一块空地。"),
    FortuneText("f_06", "归鸟", "累了就歇一歇，温暖的地方一直都在。", "今晚早点睡，放下手机。"),
)
