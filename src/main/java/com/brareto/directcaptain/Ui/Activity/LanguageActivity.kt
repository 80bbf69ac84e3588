/*
 * Switches the app language between "en" and "ar". Choosing a radio button stores the code in
 * mLanguagePrefManager, applies it with CommonUtil.setConfig, and restarts at MainActivity.
 * finishAffinity then closes every activity in the task that was built with the old language. Back
 * navigation works as on the incentives screen.
 */
package com.brareto.directcaptain.Ui.Activity

import android.content.Intent
import android.widget.RadioButton

import com.brareto.directcaptain.Base.ParentActivity
import com.brareto.directcaptain.R
import com.brareto.directcaptain.Uitls.CommonUtil
import com.brareto.directcaptain.Uitls.MyAnimations
import kotlinx.android.synthetic.main.activity_language.*

/**
 * Logged captain will change his language
 * to ("en" or "ar") in this activity
 */
class LanguageActivity : ParentActivity() {

    override val layoutResource: Int get() { return R.layout.activity_language }
    override fun initializeComponents() {
        txt_barTitle.text = getString(R.string.language)
        butt_barBack.setOnClickListener { onBackPressed(); MyAnimations.animateSlideLeft(mContext) }

        // The checked id is turned back into its view and compared with radio_en and radio_ar. Any
        // other id changes nothing.
        group_lang.setOnCheckedChangeListener { _, checkedId ->
            val radioButton = findViewById<RadioButton>(checkedId)
            when (radioButton) {
                radio_en -> {
                    mLanguagePrefManager.appLanguage = "en"
                    CommonUtil.setConfig("en", mContext)
                    // MainActivity is started fresh so its screens are created again under the new
                    // configuration.
                    startActivity(Intent(mContext, MainActivity::class.java))
                    MyAnimations.animateCard(mContext)
                    finishAffinity()
                }
                radio_ar -> {
                    mLanguagePrefManager.appLanguage = "ar"
                    CommonUtil.setConfig("ar", mContext)
                    startActivity(Intent(mContext, MainActivity::class.java))
                    MyAnimations.animateCard(mContext)
                    finishAffinity()
                }
            }

        }
    }
    
    // The default back handling runs first, then the slide-left transition.
    override fun onBackPressed() {
        super.onBackPressed()
        MyAnimations.animateSlideLeft(mContext)
    }

    override val isFullScreen: Boolean get() {return false}
    override fun hideInputType(): Boolean {return true}
    override val isEnableBack: Boolean get() {return false}
    override val isEnableToolbar: Boolean get() {return false}
    override val isRecycle: Boolean get() {return false}

}
