/*
 * Checks the app's start path and main screen under Robolectric, against the stub server that
 * Harness starts before each test and stops after it. Each test writes MMKV flags (isFirst,
 * privacyPolicies, userId, token) before building an activity, then drives it with clicks or new
 * intents. It then checks the next started intent through Harness.nextStarted, whether the
 * activity is finishing, or the values left in MMKV.
 */
package com.torbevo.bl.start

import android.content.Intent
import android.support.v4.app.FragmentTabHost
import android.view.View
import android.widget.TabHost
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.torbevo.bl.R
import com.torbevo.bl.dialogs.LegalProvisionsAndPrivacyPoliciesDialog
import com.torbevo.bl.dialogs.LoginOverdueDialog
import com.torbevo.bl.ui.GuideActivity
import com.torbevo.bl.ui.LauncherActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.user.MyCouponsActivity
import com.torbevo.bl.ui.user.UserInfoActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Replaced before each test; Harness reuses the first server's ports, so the address
     * HttpConstant kept still reaches each new server.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Harness.startServer()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * setup() runs create, start and resume, so the launcher's countdown and banner request begin
     * here.
     */
    private fun launch(): LauncherActivity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()

    /**
     * A null intent gives the activity Robolectric's default intent, as a plain start would.
     */
    private fun main(intent: Intent? = null): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun tabHost(a: MainActivity) = a.findViewById<TabHost>(android.R.id.tabhost)

    @Test
    fun firstRunGoesThroughGuideToMain() {
        val launcher = launch()
        // the start banner comes from the server, and the skip button shows the countdown
        Harness.waitUntil { launcher.findViewById<View>(R.id.tv_skip).visibility == View.VISIBLE }
        // nextStarted skips intents without a component, such as the permission request, so this
        // is the first screen the launcher moves to.
        val next = Harness.nextStarted(launcher, 6000)
        assertEquals(GuideActivity::class.java.name, next.component!!.className)
        assertTrue(launcher.isFinishing)

        // Built from the launcher's own intent, so the guide receives whatever extras the launcher
        // put on it.
        val guide = Robolectric.buildActivity(GuideActivity::class.java, next).setup().get()
        // decodeBool defaults to true when the key is absent, so false here proves the run wrote
        // it, which is what sends later starts straight to main.
        assertFalse(MMKV.defaultMMKV().decodeBool("isFirst", true))
        val pager = guide.findViewById<android.support.v4.view.ViewPager>(R.id.mViewPager)
        // Index 3 is the last page; only the fragment with position argument 3 shows its enter
        // button, and waitUntil idles the looper until the pager has created and shown it.
        pager.currentItem = 3
        Harness.waitUntil { guideEnter(guide)?.visibility == View.VISIBLE }
        guideEnter(guide)!!.performClick()
        assertEquals(MainActivity::class.java.name, Harness.nextStarted(guide).component!!.className)
    }

    @Test
    fun laterRunGoesToMain() {
        // Marks a repeat start, so the launcher goes to MainActivity instead of the guide.
        MMKV.defaultMMKV().encode("isFirst", false)
        val launcher = launch()
        assertEquals(MainActivity::class.java.name, Harness.nextStarted(launcher, 6000).component!!.className)
    }

    @Test
    fun skipLeavesAtOnce() {
        MMKV.defaultMMKV().encode("isFirst", false)
        val launcher = launch()
        Harness.waitUntil { launcher.findViewById<View>(R.id.tv_skip).visibility == View.VISIBLE }
        launcher.findViewById<View>(R.id.tv_skip).performClick()
        assertEquals(MainActivity::class.java.name, Harness.nextStarted(launcher).component!!.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun secondLauncherStartFinishesAtOnce() {
        // A launcher intent on an activity that is not its task's root stands for a second start
        // of the app.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val controller = Robolectric.buildActivity(LauncherActivity::class.java, intent)
        // Must be set before create(), which is why the controller is not built with setup().
        shadowOf(controller.get()).setIsTaskRoot(false)
        controller.create()
        assertTrue(controller.get().isFinishing)
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }

    @Test
    fun mainShowsFourTabsAndRoutesExtras() {
        // With the policies already accepted the privacy dialog is not added (see
        // privacyDialogAccepted).
        MMKV.defaultMMKV().encode("privacyPolicies", true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        // Selecting each index in turn and reading the current tag yields the four tab tags in
        // order.
        val labels = (0 until 4).map {
            tabHost(main).currentTab = it
            tabHost(main).currentTabTag
        }
        assertEquals(listOf("附近", "找帮手", "会员", "我的"), labels)

        // newIntent delivers extras as to the running activity: type 9 selects tab 1 and type 0
        // tab 0.
        controller.newIntent(Intent().putExtra("type", 9))
        assertEquals(1, tabHost(main).currentTab)
        controller.newIntent(Intent().putExtra("type", 0))
        assertEquals(0, tabHost(main).currentTab)
        // STATUS 1 with type -1 opens the coupons screen rather than changing tabs.
        controller.newIntent(Intent().putExtra("STATUS", 1).putExtra("type", -1))
        assertEquals(MyCouponsActivity::class.java.name, Harness.nextStarted(main).component!!.className)
        // Type 1 sends the user to login with isNew set and finishes main.
        controller.newIntent(Intent().putExtra("type", 1))
        val login = Harness.nextStarted(main)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra("isNew", false))
        assertTrue(main.isFinishing)
    }

    @Test
    fun privacyDialogAccepted() {
        val main = main()
        // MainActivity adds the dialog under the tag "lpapp" while privacyPolicies is unset.
        val dialog = main.supportFragmentManager.findFragmentByTag("lpapp") as LegalProvisionsAndPrivacyPoliciesDialog
        dialog.requireView().findViewById<View>(R.id.tv_ok).performClick()
        assertTrue(MMKV.defaultMMKV().decodeBool("privacyPolicies", false))
        // accepted once, it is not shown again
        val again = main()
        assertNull(again.supportFragmentManager.findFragmentByTag("lpapp"))
    }

    @Test
    fun privacyDialogRefused() {
        val main = main()
        val dialog = main.supportFragmentManager.findFragmentByTag("lpapp") as LegalProvisionsAndPrivacyPoliciesDialog
        dialog.requireView().findViewById<View>(R.id.tv_cancel).performClick()
        // The dialog is removed on the main looper, so the looper is idled until the fragment is
        // gone; the flag must stay unset.
        Harness.waitUntil { main.supportFragmentManager.findFragmentByTag("lpapp") == null }
        assertFalse(MMKV.defaultMMKV().decodeBool("privacyPolicies", false))
    }

    @Test
    fun expiredTokenShowsLoginExpired() {
        val kv = MMKV.defaultMMKV()
        // The seeded user is paired with a token the stub server is expected to refuse.
        kv.encode("userId", StubServer.SEED_USER_ID)
        kv.encode("token", "no-longer-valid")
        val screen = Robolectric.buildActivity(UserInfoActivity::class.java).setup().get()
        var dialog: LoginOverdueDialog? = null
        // The user info request answers on another thread, so the dialog is polled with looper
        // runs until it appears.
        Harness.waitUntil {
            dialog = screen.supportFragmentManager.fragments.filterIsInstance<LoginOverdueDialog>().firstOrNull()
            dialog != null
        }
        // Confirming the expired-login dialog must clear both session keys and start another
        // screen.
        dialog!!.requireView().findViewById<View>(R.id.tv_right).performClick()
        assertNull(kv.decodeString("userId"))
        assertNull(kv.decodeString("token"))
        assertNotNull(shadowOf(screen).nextStartedActivity)
    }
}
