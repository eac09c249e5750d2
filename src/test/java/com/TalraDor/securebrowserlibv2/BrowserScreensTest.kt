/*
 * Robolectric tests drive the secure-browser screens: SecureBrowserAC's address bar and buttons,
 * the bookmarks menu, the favourites and history lists, the intro and info screens, and
 * BookmarksDatabase itself. Each screen goes through its full lifecycle, and outcomes are read
 * from Robolectric shadows: the WebView's last loaded URL and call counts, started activities, and
 * result codes and intents. BookmarksDatabase is opened by table name, "bookmarks" or "history",
 * so what a screen writes is read back through a new instance. Only the first test starts
 * MobileServerStandIn, so that the browser's URL check has a server to reach, and it stops that
 * server in finally.
 */
package com.TalraDor.securebrowserlibv2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ListView
import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.talrador.mobilesecurity.ui.SecureBrowserAC
import com.talrador.mobilesecurity.ui.SecureBrowserBookmarksMenuAC
import com.talrador.mobilesecurity.ui.SecureBrowserFavoritesAC
import com.talrador.mobilesecurity.ui.SecureBrowserHistoryAC
import com.talrador.mobilesecurity.ui.SecureBrowserInfoAC
import com.talrador.mobilesecurity.ui.SecureBrowserIntroAC
import com.talrador.standin.mobile.MobileServerStandIn
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class BrowserScreensTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a new SecureBrowserAC through create, start and resume on each call.
     */
    private fun browser() = Robolectric.buildActivity(SecureBrowserAC::class.java).setup().get()

    /**
     * Sets the URL field and fires the IME Done action, as the keyboard's Done key would, then
     * returns what the WebView shadow recorded as last loaded, so the caller sees the address the
     * browser made from the text.
     */
    private fun type(browser: Activity, text: String): String? {
        browser.findViewById<EditText>(R.id.url).apply { setText(text) }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        return shadowOf(browser.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    /**
     * The intent's target class is set here, so callers pass only extras; the default intent
     * carries none.
     */
    private fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent()) =
        Robolectric.buildActivity(cls, intent.setClass(context, cls)).setup().get()

    @Test
    fun browserLoadsChecksAndRemembersPagesAndItsButtonsWork() {
        val server = MobileServerStandIn().apply { startAndPoint() }
        try {
            val browser = browser()
            val view = browser.findViewById<WebView>(R.id.webView)
            val web = shadowOf(view)
            // Before anything is typed, the browser has already loaded the default URL from
            // resources.
            assertEquals(context.getString(R.string._DefaultBrowserUrl_), web.lastLoadedUrl)
            assertEquals("http://example.org", type(browser, "example.org"))
            // The client's page callbacks are called by hand because Robolectric renders no pages;
            // onPageStarted starts the URL check, which sends the page URL encoded as a query
            // parameter.
            web.webViewClient.onPageStarted(view, "http://example.org", null)
            // The check is answered off the main thread, so waitFor keeps idling the main looper
            // until the request has reached the server.
            waitFor { server.requests.any { it.startsWith("/check_url.php?url=http%3A%2F%2Fexample.org&") } }
            // Two history entries give the WebView somewhere to go back to, and onPageFinished
            // then enables the back button.
            web.pushEntryToHistory("http://a.example"); web.pushEntryToHistory("http://example.org")
            web.webViewClient.onPageFinished(view, "http://example.org")
            assertTrue(browser.findViewById<android.view.View>(R.id.browserBack).isEnabled)
            assertEquals("http://example.org", web.lastLoadedUrl)   // the refusal is ignored
            // onPageFinished also stores the page in the "history" table, and lastBookmark returns
            // the newest entry.
            assertEquals("http://example.org", BookmarksDatabase(context, "history").lastBookmark)
            // Back, Forward and Refresh each call their WebView method once, which the shadow
            // counts; Cancel touches none of those three counts.
            for (id in listOf(R.id.browserBack, R.id.browserForward, R.id.browserRefresh, R.id.browserCancel))
                browser.findViewById<android.view.View>(id).performClick()
            assertEquals(listOf(1, 1, 1), listOf(web.goBackInvocations, web.goForwardInvocations, web.reloadInvocations))
            assertTrue(browser.findViewById<android.view.View>(R.id.browserRefresh).isEnabled)
            assertFalse(browser.findViewById<android.view.View>(R.id.browserCancel).isEnabled)
            // The toolbar's home item finishes the browser with RESULT_OK.
            browser.onOptionsItemSelected(RoboMenuItem(android.R.id.home))
            assertTrue(browser.isFinishing)
            assertEquals(Activity.RESULT_OK, shadowOf(browser).resultCode)
        } finally { server.stop() }
    }

    @Test
    fun anAddressLoadsAsTypedOrWithHttpAndOtherTextIsSearched() {
        val browser = browser()
        assertEquals("https://a.example/x", type(browser, "https://a.example/x"))
        assertEquals("http://a.example", type(browser, "http://a.example"))
        assertEquals("http://www.example", type(browser, "www.example"))
        assertEquals("http://a.example/b", type(browser, "a.example/b"))
        assertEquals("https://www.google.com/search?q=two+words.x", type(browser, "two words.x"))
        assertEquals("https://www.google.com/search?q=word", type(browser, "word"))
    }

    @Test
    fun bookmarksMenuAddsAFavouriteOpensListsAndHandsTheChosenUrlToTheBrowser() {
        val page = Intent().putExtra("url", "http://a.example").putExtra("title", "A")
        val menu = start(SecureBrowserBookmarksMenuAC::class.java, page)
        val list = menu.findViewById<ListView>(R.id.list)
        // Row 0 adds the page as a favourite, row 1 opens the favourites list and row 2 opens
        // history, as the clicks below show.
        assertEquals(3, list.adapter.count)   // home, info and phishing pages are off in this app
        shadowOf(list).performItemClick(0)
        // Adding a favourite returns the toast text as "bookmarkaction" in the menu's result and
        // stores the page URL in the "bookmarks" table.
        assertEquals(context.getString(R.string._AddedFavouriteToastMsg_), shadowOf(menu).resultIntent.getStringExtra("bookmarkaction"))
        assertEquals("http://a.example", BookmarksDatabase(context, "bookmarks").lastBookmark)

        val menu2 = start(SecureBrowserBookmarksMenuAC::class.java, page)
        shadowOf(menu2.findViewById<ListView>(R.id.list)).performItemClick(2)
        assertEquals(SecureBrowserHistoryAC::class.java.name, shadowOf(menu2).nextStartedActivity.component!!.className)
        shadowOf(menu2.findViewById<ListView>(R.id.list)).performItemClick(1)
        val favourites = shadowOf(menu2).nextStartedActivity
        assertEquals(SecureBrowserFavoritesAC::class.java.name, favourites.component!!.className)
        // Once the favourites screen returns a chosen URL, the menu finishes and hands that URL on
        // in its own result intent, which the browser receives below.
        shadowOf(menu2).receiveResult(favourites, Activity.RESULT_OK, Intent().putExtra("bookmark", "http://b.example"))
        assertTrue(menu2.isFinishing)

        val browser = browser()
        // The bookmark button starts the menu for a result, and answering that started intent with
        // the menu's result makes the browser load the chosen URL.
        browser.findViewById<android.view.View>(R.id.browserBookmark).performClick()
        shadowOf(browser).receiveResult(shadowOf(browser).nextStartedActivity, Activity.RESULT_OK, shadowOf(menu2).resultIntent)
        assertEquals("http://b.example", shadowOf(browser.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun favouritesAndHistoryListTapReturnsLongPressDeletesAndHistoryDeletesAll() {
        BookmarksDatabase(context, "bookmarks").apply { createRecord("A", "http://a.example"); createRecord("B", "http://b.example") }
        val favourites = start(SecureBrowserFavoritesAC::class.java)
        val list = favourites.findViewById<ListView>(R.id.list)
        assertEquals(2, list.adapter.count)
        // The long-press listener is called directly with a null view for position 0. It opens a
        // confirmation dialog, and clickAlert presses its positive button, which removes the row
        // from both the list and the table.
        list.onItemLongClickListener.onItemLongClick(list, null, 0, 0)
        clickAlert()
        assertEquals(1, list.adapter.count)
        assertEquals(1, BookmarksDatabase(context, "bookmarks").selectRecords().count)
        shadowOf(list).performItemClick(0)
        assertEquals(Activity.RESULT_OK, shadowOf(favourites).resultCode)
        // Either of the two URLs is accepted here, so the check does not depend on the order of
        // the list.
        assertTrue(shadowOf(favourites).resultIntent.getStringExtra("bookmark")!!.endsWith(".example"))

        BookmarksDatabase(context, "history").createRecord("H", "http://h.example")
        val history = start(SecureBrowserHistoryAC::class.java)
        // Tapping a history row returns its URL as the "bookmark" extra, just as a favourites row
        // does.
        shadowOf(history.findViewById<ListView>(R.id.list)).performItemClick(0)
        assertEquals("http://h.example", shadowOf(history).resultIntent.getStringExtra("bookmark"))
        val history2 = start(SecureBrowserHistoryAC::class.java)
        // Delete-all asks for confirmation first; once it is confirmed the history table is empty,
        // so lastBookmark is null.
        history2.findViewById<android.view.View>(R.id.deleteAllHistory).performClick()
        clickAlert()
        assertNull(BookmarksDatabase(context, "history").lastBookmark)
    }

    @Test
    fun historyDatabaseKeepsNewestFirstAndFavouritesRefreshAnExistingEntry() {
        val db = BookmarksDatabase(context, "bookmarks")
        // The short pauses keep the records' creation moments apart, so B is strictly the newest.
        db.createRecord("A", "http://a.example", false); Thread.sleep(5)
        db.createRecord("B", "http://b.example", false); Thread.sleep(5)
        assertEquals("http://b.example", db.lastBookmark)
        // With the last argument false, an existing URL is updated instead of added: the call
        // returns 1, the row becomes the newest and the count stays 2. With true, as on the next
        // call, a duplicate row is added, which gives 3.
        assertEquals(1L, db.createRecord("A", "http://a.example", false))   // updated, not added
        assertEquals("http://a.example", db.lastBookmark)
        assertEquals(2, db.selectRecords().count)
        db.createRecord("A", "http://a.example", true)
        assertEquals(3, db.selectRecords().count)
        db.deleteAllRecords()
        assertNull(db.lastBookmark)
    }

    @Test
    fun introOkOpensTheBrowserAndInfoOkCloses() {
        // The intro's OK opens the browser and finishes; the info screen uses the same button id
        // but only finishes.
        val intro = start(SecureBrowserIntroAC::class.java)
        intro.findViewById<android.view.View>(R.id.introOkButton).performClick()
        assertEquals(SecureBrowserAC::class.java.name, shadowOf(intro).nextStartedActivity.component!!.className)
        assertTrue(intro.isFinishing)
        val info = start(SecureBrowserInfoAC::class.java)
        info.findViewById<android.view.View>(R.id.introOkButton).performClick()
        assertTrue(info.isFinishing)
    }
}
