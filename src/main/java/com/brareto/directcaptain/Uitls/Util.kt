package com.brareto.directcaptain.Uitls

object Util {
    /**
     * The applied language, set by CommonUtil.setConfig (ParentActivity.onCreate calls it with the
     * stored language); "ar" until then, as LanguagePrefManager defaults.
     */
    var language: String = "ar"
}
