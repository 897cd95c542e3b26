package com.alpha.chatlinkgenerator

import android.content.Intent
import android.widget.ListView
import android.widget.TextView
import com.alpha.chatlinkgenerator.db.ChatLink
import com.alpha.chatlinkgenerator.db.LinkRepository
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    @Test
    fun start() {
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        LinkRepository.insertNewLink(ChatLink("Alice", "+49 30 1234"), context)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(HomeActivity::class.java, launch).setup().get()
        val list = activity.findViewById<ListView>(R.id.list_custom)
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        println("count=" + list.adapter?.count)
        assertNotNull(activity.findViewById<AdView>(R.id.adViewFilter))
    }
}
