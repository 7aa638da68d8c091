package com.belveren.kidslettertracing

/** One app of the more-apps grid: its icon and the store link that a tap opens. */
class MoreApplicationImgItm(val icon: Int, val moreApplicationPlayStore: String)
