/*
 * Robolectric tests that drive the login and account screens against a local StubServer, started
 * before each test and stopped after it. Each test builds real activities, types into their views
 * and clicks, then checks what the screen starts, whether it finishes, its toasts, what the stub
 * server recorded and what landed in MMKV. SMS codes are read back from the server with
 * lastSmsCode rather than guessed. MMKV is not cleared between tests, so tests that depend on a
 * key remove or set it first.
 */
package com.torbevo.bl.login

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import com.tencent.mmkv.MMKV
import com.torbevo.bl.R
import com.torbevo.bl.net.Api
import com.torbevo.bl.start.Harness
import com.torbevo.bl.ui.DebugSettingActivity
import com.torbevo.bl.ui.LoginActivity
import com.torbevo.bl.ui.MainActivity
import com.torbevo.bl.ui.user.ForgetPwdActivity
import com.torbevo.bl.ui.user.ModifyPhoneActivity
import com.torbevo.bl.ui.user.ModifyPwdActivity
import com.torbevo.bl.ui.user.SetPwd2Activity
import com.torbevo.bl.ui.user.ValidCodeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: StubServer
    private val phone = StubServer.SEED_PHONE
    /**
     * A getter, so every use calls MMKV.defaultMMKV() again instead of keeping one instance.
     */
    private val kv get() = MMKV.defaultMMKV()

    @Before
    fun setUp() {
        server = Harness.startServer()
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * setup() takes the screen through create, start and resume, so its views exist when this
     * returns; the intent carries "isNew" set to true.
     */
    private fun login(): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, Intent().putExtra("isNew", true)).setup().get()

    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * The found view is cast to whatever T the caller names, so asking for the wrong view type
     * fails at the call site.
     */
    private fun <T : TextView> Activity.v(id: Int): T = findViewById(id)

    /** Asks for an SMS code from the code-login page; gives the screen that asks for it. */
    private fun askCode(login: LoginActivity, number: String) {
        login.v<EditText>(R.id.etPhoneView).setText(number)
        login.v<TextView>(R.id.tvAgreement).performClick()
        // The agreement is clicked before the send button on every call, including the
        // empty-number case.
        login.v<TextView>(R.id.tvSendCodeView).performClick()
    }

    @Test
    fun smsLoginEndToEnd() {
        val login = login()
        askCode(login, phone)
        val forCode = Harness.nextStarted(login)
        // The same intent is then used to build the code screen, so that screen gets exactly the
        // extras the login screen put in.
        assertEquals(ValidCodeActivity::class.java.name, forCode.component!!.className)

        val valid = open(ValidCodeActivity::class.java, forCode)
        // No button is pressed: typing the server's code is enough for the code screen to submit
        // it and then finish.
        valid.v<EditText>(R.id.codeView).setText(server.lastSmsCode(phone))
        Harness.waitUntil { valid.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(valid).resultCode)
        assertEquals(StubServer.SEED_USER_ID, kv.decodeString("userId"))
        assertFalse(kv.decodeString("token").isNullOrEmpty())
        assertFalse(kv.decodeString("randomKey").isNullOrEmpty())
        assertEquals(phone, kv.decodeString("userPhone"))

        // Hands the code screen's OK result back to the login screen under the same intent, which
        // is what makes it open MainActivity and finish.
        shadowOf(login).receiveResult(forCode, Activity.RESULT_OK, null)
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun wrongCodeRefusedWithServerMessage() {
        val login = login()
        askCode(login, phone)
        val valid = open(ValidCodeActivity::class.java, Harness.nextStarted(login))
        // Picks a code that cannot match: if the server's code were "000000", "111111" is typed
        // instead.
        valid.v<EditText>(R.id.codeView).setText("000000".takeIf { it != server.lastSmsCode(phone) } ?: "111111")
        Harness.waitUntil { ShadowToast.getTextOfLatestToast() == "验证码错误" }
        assertFalse(valid.isFinishing)
        // The wrong code must leave no user stored, which assumes no earlier test left "userId"
        // behind.
        assertNull(kv.decodeString("userId"))
    }

    @Test
    fun emptyOrInvalidPhoneRefusedBeforeAnyRequest() {
        val login = login()
        askCode(login, "")
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast())
        login.v<EditText>(R.id.etPhoneView).setText("12345")
        // The agreement is not clicked again; it keeps the state set by askCode.
        login.v<TextView>(R.id.tvSendCodeView).performClick()
        assertEquals("手机号格式不正确", ShadowToast.getTextOfLatestToast())
        // No code was recorded for "12345", so the format check stops it before any request is
        // made.
        assertNull(server.lastSmsCode("12345"))
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun passwordLoginSendsMd5() {
        val login = login()
        // The password field only exists after the toolbar's right button is clicked, hence the
        // wait below.
        login.findViewById<TextView>(cn.kt.baselib.R.id.tv_right).performClick()
        Harness.waitUntil { login.findViewById<EditText>(R.id.etPwdView) != null }
        login.v<EditText>(R.id.etPhoneView).setText(phone)
        login.v<EditText>(R.id.etPwdView).setText(StubServer.SEED_PASSWORD)
        login.v<TextView>(R.id.tvNext).performClick()
        // the server compares the md5 it holds: a plain password would be refused
        Harness.waitUntil { login.isFinishing }
        assertEquals(StubServer.SEED_USER_ID, kv.decodeString("userId"))
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun forgotPasswordReset() {
        val forget = open(ForgetPwdActivity::class.java)
        forget.v<EditText>(R.id.etPhoneView).setText(phone)
        forget.v<TextView>(R.id.tvSendCodeView).performClick()
        val forCode = Harness.nextStarted(forget)
        // The forgot-password flow marks its code request with type 1, and the screen opened after
        // saving carries the same value.
        assertEquals(1, forCode.getIntExtra("type", 0))
        val valid = open(ValidCodeActivity::class.java, forCode)
        valid.v<EditText>(R.id.codeView).setText(server.lastSmsCode(phone))
        val setPwd = open(SetPwd2Activity::class.java, Harness.nextStarted(valid))
        setPwd.v<EditText>(R.id.etPwdView).setText("654321")
        setPwd.v<TextView>(R.id.tvSubmit).performClick()
        Harness.waitUntil { setPwd.isFinishing }
        assertEquals(1, shadowOf(setPwd).nextStartedActivity.getIntExtra("type", 0))
        // Accepts the new password only if a real password login with it goes through.
        assertPasswordIs("654321")
    }

    @Test
    fun changePasswordAndPhone() {
        // Seeded directly because this test never logs in, yet both screens run for that user.
        kv.encode("userId", StubServer.SEED_USER_ID)
        val modify = open(ModifyPwdActivity::class.java)
        modify.v<EditText>(R.id.etOldPwdView).setText(StubServer.SEED_PASSWORD)
        modify.v<EditText>(R.id.etPwdView).setText("777777")
        modify.v<TextView>(R.id.tvSubmit).performClick()
        Harness.waitUntil { modify.isFinishing }
        assertPasswordIs("777777")

        val newPhone = "13900000009"
        val change = open(ModifyPhoneActivity::class.java)
        change.v<EditText>(R.id.etPhoneView).setText(newPhone)
        change.v<TextView>(R.id.tvGetCode).performClick()
        // The code is read only once the server has recorded one for the new number.
        Harness.waitUntil { server.lastSmsCode(newPhone) != null }
        change.v<EditText>(R.id.etCodeView).setText(server.lastSmsCode(newPhone))
        change.v<TextView>(R.id.tvSubmit).performClick()
        Harness.waitUntil { kv.decodeString("userPhone") == newPhone }
    }

    @Test
    fun serverSettingSavedResetAndFollowed() {
        // Starts from no saved setting, so both the save and the reset are seen.
        kv.removeValueForKey("config")
        val debug = open(DebugSettingActivity::class.java)
        debug.v<EditText>(R.id.et_content).setText("localhost")
        debug.v<EditText>(R.id.et_content3).setText(server.httpPort().toString())
        debug.v<TextView>(R.id.tv_save).performClick()
        assertEquals("保存成功，重启生效", ShadowToast.getTextOfLatestToast())
        // after a restart (a new screen reading the setting) the request address follows it
        assertEquals("http://localhost:${server.httpPort()}/", Api.BASE_URL)
        val again = open(DebugSettingActivity::class.java)
        assertEquals("localhost", again.v<EditText>(R.id.et_content).text.toString())
        again.v<TextView>(R.id.tv_reset_default).performClick()
        assertNull(kv.decodeString("config"))
        assertFalse(Api.BASE_URL.contains("localhost"))
    }

    /** Logs in by password through the app and checks that it is accepted. */
    private fun assertPasswordIs(pwd: String) {
        // Removed first, so any "userId" stored afterwards comes from this login.
        kv.removeValueForKey("userId")
        val login = login()
        login.findViewById<TextView>(cn.kt.baselib.R.id.tv_right).performClick()
        Harness.waitUntil { login.findViewById<EditText>(R.id.etPwdView) != null }
        // Uses the stored phone if there is one, otherwise the seed phone.
        login.v<EditText>(R.id.etPhoneView).setText(kv.decodeString("userPhone") ?: phone)
        login.v<EditText>(R.id.etPwdView).setText(pwd)
        login.v<TextView>(R.id.tvNext).performClick()
        Harness.waitUntil { login.isFinishing }
    }
}
