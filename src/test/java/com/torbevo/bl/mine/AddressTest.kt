/*
 * Helpers shared by the tests of this package, followed by the address tests. texts and byText
 * walk a view tree depth-first. shown first lays a RecyclerView out at full height, so every row
 * is a child when texts reads it. call sends a GET to the StubServer for user 1, adding each pair
 * as a UTF-8 URL-encoded query parameter. Contacts answers every contact query with one fixed
 * person. Each test starts a server and logs in the seed user. Screens are built as separate
 * Robolectric activities, each opened with the intent its parent started, and results are handed
 * back by hand with receiveResult.
 */
package com.torbevo.bl.mine

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.torbevo.bl.R
import com.torbevo.bl.beans.Address
import com.torbevo.bl.start.Harness
import com.torbevo.bl.ui.user.AddEditAddressActivity
import com.torbevo.bl.ui.user.AddressManageActivity
import com.torbevo.bl.ui.user.ChooseAddressActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer
import java.net.URL
import java.net.URLEncoder

/** The texts of the views with this id under [root] (the rows a list shows), in order. */
fun texts(root: View, id: Int): List<String> = when {
    // A matching TextView yields its text; children are visited in index order, so the list
    // follows the view tree rather than adapter positions.
    root.id == id && root is TextView -> listOf(root.text.toString())
    root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it), id) }
    else -> emptyList()
}

/** The text view showing exactly [text] under this view, or null. */
fun View.byText(text: String): View? = when {
    this is TextView && this.text.toString() == text -> this
    // The sequence stops at the first match, searching depth-first in child order; only the whole,
    // exact text matches.
    this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { getChildAt(it).byText(text) }.firstOrNull()
    else -> null
}

/** The texts of the views with this id in every row of the list, laid out whole. */
fun shown(list: RecyclerView, id: Int): List<String> {
    // Width is fixed at 1080 px and height is left unbounded, so the list lays out every row
    // instead of only a screenful; for example, all twelve address rows become children.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
    // Laying out at the measured height keeps all those rows attached while texts reads them.
    list.layout(0, 0, 1080, list.measuredHeight)
    return texts(list, id)
}

/** Calls a path of the stand-in server as the seeded user, with query params; its JSON answer. */
fun call(server: StubServer, path: String, vararg params: Pair<String, Any>): String =
    URL("http://localhost:${server.httpPort()}/user/$path?userId=1" +
            params.joinToString("") { "&${it.first}=" + URLEncoder.encode(it.second.toString(), "UTF-8") }).readText()

/** The phone's contacts as the contact picker leaves them: one person. */
class Contacts : ContentProvider() {
    override fun onCreate() = true
    // Ignores the uri, projection, selection and sort order: every query returns the same single
    // row with a display name and a formatted number, which nameAndPhoneFromTheContacts expects
    // the app to turn into 13900000002.
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { addRow(arrayOf("李四", "+86 139-0000-0002")) }
    // Writes are refused: insert returns no uri, and delete and update report zero rows.
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, v: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AddressTest {
    /**
     * Started for every test in setUp and stopped in tearDown.
     */
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = Harness.startServer()
        // Every test here runs logged in as the seed user, unlike MemberTest and MineTest, where
        // each test writes userId itself.
        Harness.loginSeedUser(server)
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).setup().get()

    /**
     * Each call measures and lays out the list again, so the texts reflect the latest adapter
     * contents.
     */
    private fun rows(manage: AddressManageActivity, id: Int) = shown(manage.findViewById(R.id.mRecyclerView), id)

    @Test
    fun addAPickedPlaceThenEditIt() {
        // Granted before the chooser opens, so ChooseAddressActivity starts with location
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val manage = open(AddressManageActivity::class.java)
        manage.findViewById<View>(R.id.tvAdd).performClick()
        // The started intent itself is opened, so the add screen gets whatever extras and
        // component the manage screen set; toAdd is kept to deliver the result later.
        val toAdd = Harness.nextStarted(manage)
        val add = open(AddEditAddressActivity::class.java, toAdd)
        add.findViewById<View>(R.id.rlAddress).performClick()
        val toChoose = Harness.nextStarted(add)
        val choose = open(ChooseAddressActivity::class.java, toChoose)
        val places = choose.findViewById<RecyclerView>(R.id.mRecyclerView)
        Harness.waitUntil { shown(places, R.id.tvTitle).contains("延安路便利店") }
        // The title's index in shown is used as a child index, which holds while each row has one
        // tvTitle and rows are children in list order.
        places.getChildAt(shown(places, R.id.tvTitle).indexOf("延安路便利店")).performClick()
        // Separately built activities are not linked, so the chooser's result intent is handed to
        // the add screen by hand, under the intent that started the chooser.
        shadowOf(add).receiveResult(toChoose, Activity.RESULT_OK, shadowOf(choose).resultIntent)
        assertEquals("延安路便利店", add.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("延安路528号", add.findViewById<TextView>(R.id.tvAddress).text.toString())
        add.findViewById<EditText>(R.id.etAddressDetail).setText("3号楼")
        add.findViewById<EditText>(R.id.etUserName).setText("张三")
        add.findViewById<EditText>(R.id.etUserPhone).setText("13900000001")
        add.findViewById<View>(R.id.tvSave).performClick()
        Harness.waitUntil { add.isFinishing }
        // Only the result code is passed back, with no data, so the new row can only come from the
        // manage screen loading its list again.
        shadowOf(manage).receiveResult(toAdd, shadowOf(add).resultCode, null)
        Harness.waitUntil { rows(manage, R.id.tvName) == listOf("延安路便利店") }
        assertEquals(listOf("延安路528号"), rows(manage, R.id.tvAddress))

        // Without the choose extra, tapping a row opens that address for editing.
        manage.findViewById<RecyclerView>(R.id.mRecyclerView).getChildAt(0).performClick()
        val toEdit = Harness.nextStarted(manage)
        val edit = open(AddEditAddressActivity::class.java, toEdit)
        assertEquals("张三", edit.findViewById<EditText>(R.id.etUserName).text.toString())
        edit.findViewById<EditText>(R.id.etUserName).setText("李四")
        edit.findViewById<View>(R.id.tvSave).performClick()
        Harness.waitUntil { edit.isFinishing }
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast())
        shadowOf(manage).receiveResult(toEdit, shadowOf(edit).resultCode, null)
        // The contact line joins the edited name and the unchanged phone with one space.
        Harness.waitUntil { rows(manage, R.id.tvContactInfo) == listOf("李四 13900000001") }
    }

    @Test
    fun nameAndPhoneFromTheContacts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS)
        // Registers Contacts under the contacts authority, so the app's queries on contact uris
        // reach it.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        val add = open(AddEditAddressActivity::class.java)
        add.findViewById<View>(R.id.tvChooseContact).performClick()
        var pick: Intent? = null
        // Each poll takes the next started intent off the queue, so intents started before the
        // pick are dropped; pick keeps the last one taken.
        Harness.waitUntil { pick = shadowOf(add).nextStartedActivity; pick?.action == Intent.ACTION_PICK }
        // The row id 1 in the uri is never read, because Contacts answers every query with its one
        // row.
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")))
        assertEquals("李四", add.findViewById<EditText>(R.id.etUserName).text.toString())
        assertEquals("13900000002", add.findViewById<EditText>(R.id.etUserPhone).text.toString())
    }

    @Test
    fun oneChosenForTheCheckout() {
        // Created directly on the server, so the list has one row as soon as the screen loads.
        call(server, "userAddress/add", "name" to "王一", "telephoneNumber" to "13900000001",
            "locationAddress" to "地点,路", "latitude" to 30.27, "longitude" to 120.15, "addressType" to 2)
        // as the checkout asks for one (request 1, "choose")
        val manage = open(AddressManageActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), AddressManageActivity::class.java).putExtra("choose", true))
        Harness.waitUntil { rows(manage, R.id.tvName).size == 1 }
        manage.findViewById<RecyclerView>(R.id.mRecyclerView).getChildAt(0).performClick()
        // The row tap finishes the screen at once, so no wait is needed before reading its result.
        assertTrue(manage.isFinishing)
        // The chosen row comes back as a serializable Address under "data".
        assertEquals("王一", (shadowOf(manage).resultIntent.getSerializableExtra("data") as Address).name)
    }

    @Test
    fun twelveAtMostThenDeleteOneAndSelectAll() {
        // Phones are plain string concatenation, so i = 12 gives 139000000012.
        for (i in 1..12) call(server, "userAddress/add", "name" to "王$i", "telephoneNumber" to "1390000000$i",
            "locationAddress" to "地点$i,路$i", "latitude" to 30.27, "longitude" to 120.15, "addressType" to 2)
        val manage = open(AddressManageActivity::class.java)
        val list = manage.findViewById<RecyclerView>(R.id.mRecyclerView)
        Harness.waitUntil { rows(manage, R.id.tvName).size == 12 }
        // At twelve rows, the list shows its limit notice and the add button is disabled.
        assertTrue(list.byText("最多可添加12个地址") != null)
        assertFalse(manage.findViewById<View>(R.id.tvAdd).isEnabled)

        // The base toolbar's right text switches the list into selection mode, where each row
        // shows tvCheck.
        manage.findViewById<TextView>(cn.kt.baselib.R.id.tv_right).performClick()
        // The result is unused: the call only lays the rows out again, so the first child reflects
        // the new mode.
        rows(manage, R.id.tvName)
        val check = list.getChildAt(0).findViewById<View>(R.id.tvCheck)
        assertEquals(View.VISIBLE, check.visibility)
        check.performClick()
        manage.findViewById<View>(R.id.tvDelete).performClick()
        // Deleting one drops the list below the limit, so the notice goes away and adding is
        // enabled again.
        Harness.waitUntil { rows(manage, R.id.tvName).size == 11 }
        assertTrue(list.byText("最多可添加12个地址") == null)
        assertTrue(manage.findViewById<View>(R.id.tvAdd).isEnabled)

        // Selects the remaining eleven and deletes them in one step.
        manage.findViewById<View>(R.id.tvCheckAll).performClick()
        manage.findViewById<View>(R.id.tvDelete).performClick()
        Harness.waitUntil { rows(manage, R.id.tvName).isEmpty() }
        // Matches the compact JSON text of an empty list in the server's answer.
        assertTrue(call(server, "userAddress/getAddress").contains("\"data\":[]"))
    }
}
