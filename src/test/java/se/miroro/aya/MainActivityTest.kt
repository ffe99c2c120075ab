/*
 * Drives MainActivity under Robolectric and checks the WebView shell around the page. It covers
 * the start page, routing of links and new-window taps, call media permissions, file picking and
 * camera capture, the contacts and SMS bridge exposed to the page as AyaAndroid, and back
 * navigation. JUnit makes a new instance per test, so the lazy controller launches a fresh
 * activity the first time a test touches it. Helpers play the system's side: answerPermissions
 * delivers a permission dialog's outcome, answerActivity returns a started activity's result, and
 * idle drains the main looper so posted callbacks land before the asserts. Contacts answers
 * contact queries from companion lists that are filled just before each query.
 */
package se.miroro.aya

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Message
import android.provider.ContactsContract
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONTokener
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val start = "https://www.chatmaker.example/aya-app.html"
    /**
     * setup() carries the activity through create, start and resume; even a helper such as grant
     * launches it, because it reads activity.application.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val activity get() = controller.get()
    /**
     * Expects the WebView as the first child of the content view; any other view placed first
     * makes this cast throw.
     */
    private val webView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val web get() = shadowOf(webView) as ShadowWebView
    /**
     * The object registered under the JavaScript name AyaAndroid must be a
     * MainActivity.PhoneContacts, so tests call its methods directly, as the page's script would.
     */
    private val bridge get() = web.getJavascriptInterface("AyaAndroid") as MainActivity.PhoneContacts

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun grant(vararg permissions: String) = shadowOf(activity.application).grantPermissions(*permissions)

    /** Answers the open permission dialog as Android does: [granted] are allowed, the rest refused. */
    private fun answerPermissions(vararg granted: String) {
        // Reads the activity's latest permission request; the helper needs one to be open.
        val asked = shadowOf(activity).lastRequestedPermission
        grant(*granted)
        // 0 and -1 are PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED; asked
        // [RECORD_AUDIO, CAMERA] with only RECORD_AUDIO granted gives [0, -1].
        val results = asked.requestedPermissions.map { if (it in granted) 0 else -1 }.toIntArray()
        val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results)
        // Activity.dispatchActivityResult sends results whose "who" starts with this prefix to
        // onRequestPermissionsResult, which reads the two extras above, so the activity sees a
        // real dialog answer.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, data)
        idle()
    }

    /** Plays the WebView's navigation: each URL becomes the newest history entry. */
    private fun visit(vararg urls: String) = urls.forEach { web.pushEntryToHistory(it) }

    /**
     * Each call consumes one started intent and gives null once none are left, so a null proves
     * nothing was started since the last call.
     */
    private fun nextStarted(): Intent? = shadowOf(activity).nextStartedActivity

    private fun opensOutside(url: String): Boolean {
        // A main-frame GET with a user gesture, so only the URL decides whether the link stays
        // inside.
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // True means the activity handled the link itself and the WebView does not load it.
        return web.webViewClient.shouldOverrideUrlLoading(webView, request)
    }

    @Test
    fun startShowsThePageAndRestoresItOnRecreation() {
        val launch = activity.packageManager.getLaunchIntentForPackage("se.miroro.aya")!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(R.style.Theme_Aya, activity.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        assertEquals("Aya", activity.getString(R.string.app_name))
        // The Kotlin hex literal is a Long, so toInt gives the opaque ARGB colour as a signed Int.
        assertEquals(0xFFF6EFE8.toInt(), web.backgroundColor)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertFalse(webView.settings.mediaPlaybackRequiresUserGesture)
        assertEquals(start, web.lastLoadedUrl)
        visit(start, "https://www.chatmaker.example/chat")
        // recreate destroys and rebuilds the activity with its saved state, so the activity must
        // save and restore the WebView's history for the last entry and the back entry to survive.
        controller.recreate()
        assertEquals("https://www.chatmaker.example/chat", webView.url)
        assertTrue(webView.canGoBack())
    }

    @Test
    fun linksToOwnHostsOrNoHostLoadInsideAndOthersOpenOutside() {
        // The bare host, the www host and a URL with no host all load inside and start nothing.
        assertFalse(opensOutside("https://chatmaker.example/a"))
        assertFalse(opensOutside("https://www.chatmaker.example/b"))
        assertFalse(opensOutside("about:blank"))
        assertNull(nextStarted())
        assertTrue(opensOutside("https://example.org/x"))
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/x", view.dataString)
        // From here startActivity throws ActivityNotFoundException when no activity resolves the
        // intent; the activity must catch it for the unknown scheme and show a toast.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(opensOutside("myapp://host/x"))
        assertEquals("Ingen app kunde öppna länken.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newWindowOpensTheTappedLinkWithoutAChildWindow() {
        // onCreateWindow takes the tapped link from the hit test result; returning false means no
        // child WebView is made.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/w"))
        assertFalse(web.webChromeClient.onCreateWindow(webView, false, true, Message()))
        assertEquals("https://example.org/w", nextStarted()!!.dataString)
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://chatmaker.example/w"))
        assertFalse(web.webChromeClient.onCreateWindow(webView, false, true, Message()))
        // A tapped link to the own host starts no outside activity.
        assertNull(nextStarted())
        shadowOf(activity.application).checkActivities(true)
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://example.org/w"))
        // With no app to open the link, it still returns false and does not throw.
        assertFalse(web.webChromeClient.onCreateWindow(webView, false, true, Message()))
    }

    /**
     * Records the one answer the activity gives; null means the request is still waiting.
     */
    private class Media(vararg val wants: String) : PermissionRequest() {
        var answer: String? = null
        override fun getOrigin(): Uri = Uri.parse("https://www.chatmaker.example/")
        override fun getResources(): Array<String> = arrayOf(*wants)
        override fun grant(resources: Array<String>) { answer = "granted" }
        override fun deny() { answer = "denied" }
    }

    private fun askMedia(vararg resources: String) = Media(*resources).also { web.webChromeClient.onPermissionRequest(it); idle() }

    @Test
    fun callMediaIsGrantedAtOnceWhenHeld() {
        grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        assertEquals("granted", askMedia(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE).answer)
        // No request was made, so no dialog was shown.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun callMediaIsAskedForThenGrantedOnlyWhenAllIsHeld() {
        val call = askMedia(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // Audio capture maps to RECORD_AUDIO and video capture to CAMERA, asked together in that
        // order.
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions)
        assertNull(call.answer)
        answerPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        assertEquals("granted", call.answer)
    }

    @Test
    fun callMediaIsDeniedWhenRefusedOrReplaced() {
        val call = askMedia(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // Only the microphone is allowed, so the whole request is denied.
        answerPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals("denied", call.answer)
        assertEquals("Mikrofon eller kamera behövs för samtal.", ShadowToast.getTextOfLatestToast())

        val older = askMedia(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        assertNull(older.answer)
        // A new request while the older one waits makes the activity deny the older one.
        askMedia(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        assertEquals("denied", older.answer)
    }

    private class Params(private val accept: String, private val capture: Boolean) : FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    /**
     * Keeps every value delivered, so a one-entry list proves the callback ran exactly once; a
     * null entry records a cancel.
     */
    private class Answer : ValueCallback<Array<Uri>> {
        val values = mutableListOf<List<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { values += value?.toList() }
    }

    private fun choose(accept: String, capture: Boolean) = Answer().also {
        // True means the activity has taken the callback and will answer it later.
        assertTrue(web.webChromeClient.onShowFileChooser(webView, it, Params(accept, capture)))
        idle()
    }

    private fun answerActivity(resultCode: Int, data: Intent?): Intent {
        // Takes the intent the activity started for a result and sends the result back under that
        // intent's request code.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(started, resultCode, data)
        idle()
        return started
    }

    @Test
    fun filePickingGivesTheChosenUrisOrNullOnCancel() {
        val photo = Uri.parse("content://media/photo/1")
        val image = choose("image/*", false)
        val chooser = answerActivity(Activity.RESULT_OK, Intent().setData(photo))
        // The started intent is a chooser wrapping the GET_CONTENT intent in EXTRA_INTENT.
        val getContent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", getContent.action to getContent.type)
        assertEquals(listOf(listOf(photo)), image.values)

        val video = choose("video/mp4", false)
        val videoChooser = answerActivity(Activity.RESULT_CANCELED, null)
        assertEquals("video/*", videoChooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.type)
        assertEquals(listOf(null), video.values)
    }

    /**
     * Registers an activity for the capture action so it resolves; without this the capture intent
     * has no receiver.
     */
    private fun installCamera(action: String) = shadowOf(activity.packageManager).addResolveInfoForIntent(
        Intent(action), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera.app"; name = "Camera" } })

    @Test
    fun cameraCaptureWritesAPhotoThroughTheFileProviderAndReturnsAVideo() {
        installCamera(MediaStore.ACTION_IMAGE_CAPTURE)
        installCamera(MediaStore.ACTION_VIDEO_CAPTURE)
        val photo = choose("image/*", true)
        // Capture first asks for CAMERA, and only after the grant starts the camera.
        answerPermissions(Manifest.permission.CAMERA)
        val capture = answerActivity(Activity.RESULT_OK, null)
        // The camera writes to EXTRA_OUTPUT and returns no data, yet the callback gets this output
        // URI, which points at a camera file under the app's FileProvider authority.
        val output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        assertEquals("se.miroro.aya.fileprovider", output.authority)
        assertTrue(output.path!!.startsWith("/camera/aya-"))
        assertEquals(listOf(listOf(output)), photo.values)

        val clip = Uri.parse("content://camera.app/video/7")
        val video = choose("video/*", true)
        // Video capture passes on the URI the camera returns in its result data.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, answerActivity(Activity.RESULT_OK, Intent().setData(clip)).action)
        assertEquals(listOf(listOf(clip)), video.values)
    }

    @Test
    fun cameraCaptureAnswersNullWithAToastWhenRefusedOrMissing() {
        val refused = choose("image/*", true)
        // Refusing every permission gives a null answer and a toast.
        answerPermissions()
        assertEquals(listOf(null), refused.values)
        assertEquals("Kameran behövs för att ta en bild.", ShadowToast.getTextOfLatestToast())

        grant(Manifest.permission.CAMERA)
        // CAMERA is already held, so no dialog appears; with no camera app registered the answer
        // is null, with a different toast.
        assertEquals(listOf(null), choose("image/*", true).values)
        assertEquals("Kameran kunde inte öppnas.", ShadowToast.getTextOfLatestToast())
    }

    /** The phone's contacts store: phone and e-mail rows as (contact id, name, number or address). */
    class Contacts : ContentProvider() {
        companion object {
            var phones = listOf<Array<String?>>()
            var emails = listOf<Array<String?>>()
        }
        override fun onCreate() = true
        /**
         * MatrixCursor.addRow needs exactly one value per projected column, so each row array must
         * match the activity's projection.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(projection).apply {
                (if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI) phones else emails).forEach { addRow(it) }
            }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Calls `AyaAndroid.choose()` with contacts allowed and returns what reached `window.onAyaContacts`. */
    private fun chosenContacts(phones: List<Array<String?>>, emails: List<Array<String?>>): JSONArray {
        Contacts.phones = phones
        Contacts.emails = emails
        // Registered under the contacts authority, so the activity's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY)
        grant(Manifest.permission.READ_CONTACTS)
        // Compared by identity below, so the loop waits for a new script and not just any script.
        val before = web.lastEvaluatedJavascript
        bridge.choose()
        val deadline = System.currentTimeMillis() + 10_000
        // The result arrives asynchronously, so the loop drains the main looper and sleeps 5 ms
        // until a new script appears or 10 s pass.
        while (web.lastEvaluatedJavascript === before && System.currentTimeMillis() < deadline) { idle(); Thread.sleep(5) }
        val script = web.lastEvaluatedJavascript!!
        // The script is window.onAyaContacts with one quoted JSON string; the tokener unquotes it
        // and the outer JSONArray parses the array inside.
        return JSONArray(JSONTokener(script.substringAfter("window.onAyaContacts(").removeSuffix(")")).nextValue() as String)
    }

    @Test
    fun contactsReachTheOwnPage() {
        val sent = chosenContacts(listOf(arrayOf("1", "Alva", "+4670111")), listOf())
        // A contact with no e-mail is sent with an empty string for it.
        assertEquals("""[{"id":"1","name":"Alva","phone":"+4670111","email":""}]""", sent.toString())
    }

    @Test
    fun contactsAreMergedNamedFilteredSortedAndCapped() {
        // Contact 1's rows merge into one entry with its first phone and first e-mail; the empty
        // name of contact 3 becomes "Namnlös"; Ada has neither phone nor e-mail and is dropped;
        // e-mail-only Eva stays; names sort case-insensitively.
        val sent = chosenContacts(
            listOf(arrayOf("1", "bo", null), arrayOf("1", "bo", "+461"), arrayOf("2", "Cia", "+462"), arrayOf("3", "", "+463"),
                arrayOf("4", "Ada", null), arrayOf("5", "adam", "+465")),
            listOf(arrayOf("1", "bo", "bo@x.se"), arrayOf("6", "Eva", "eva@x.se"), arrayOf("1", "bo", "other@x.se")))
        assertEquals(listOf("adam", "bo", "Cia", "Eva", "Namnlös"), (0 until sent.length()).map { sent.getJSONObject(it).getString("name") })
        assertEquals("+461 bo@x.se", sent.getJSONObject(1).let { it.getString("phone") + " " + it.getString("email") })

        val many = (0 until 850).map { arrayOf<String?>("$it", "c%03d".format(it), "+46$it") }
        val capped = chosenContacts(many, listOf(arrayOf("900", "a", "a@x.se")))
        // The 500 kept are c000 to c499, and "a", found only among e-mails after 850 phone rows,
        // is not among them although it would sort first: the cap keeps contacts in reading order
        // before sorting.
        assertEquals(500, capped.length())
        assertEquals("c000" to "c499", capped.getJSONObject(0).getString("name") to capped.getJSONObject(499).getString("name"))
    }

    @Test
    fun contactsRefusedCallTheErrorAndAForeignPageGetsNothing() {
        bridge.choose()
        idle()
        answerPermissions()
        // Without READ_CONTACTS, choose asks for it; a refusal calls the page's error handler,
        // guarded so a page without one raises no error.
        assertTrue(web.lastEvaluatedJavascript.startsWith("window.onAyaContactsError && window.onAyaContactsError(\"Tillåt"))

        webView.loadUrl("https://example.org/page")
        val asked = shadowOf(activity).lastRequestedPermission
        bridge.choose()
        idle()
        // On a foreign page choose asks nothing: the latest request is still the earlier object.
        assertTrue(asked === shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun invitesOpenOneSmsToTheNumbers() {
        // The blank entry is dropped and the remaining numbers are joined with ';' into one smsto
        // URI.
        bridge.sendInvites("""["+4670111"," ","+4670222"]""")
        idle()
        val sms = nextStarted()!!
        assertEquals(Intent.ACTION_SENDTO to "smsto:+4670111;+4670222", sms.action to sms.dataString)
        assertTrue(sms.getStringExtra("sms_body")!!.startsWith("Hej! Jag vill lägga till dig på Aya."))
    }

    @Test
    fun invitesDoNothingForBadInputOrAForeignPageAndToastWithNoSmsApp() {
        for (json in listOf("[]", "[\"\"]", "not json")) bridge.sendInvites(json)
        // Even the own host over plain http counts as foreign, so no SMS is started.
        webView.loadUrl("http://www.chatmaker.example/aya-app.html")
        bridge.sendInvites("""["+4670111"]""")
        idle()
        assertNull(nextStarted())

        webView.loadUrl(start)
        shadowOf(activity.application).checkActivities(true)
        bridge.sendInvites("""["+4670111"]""")
        idle()
        // With the own page back and no SMS app, the failed start shows a toast.
        assertEquals("Ingen SMS-app kunde öppnas.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backWalksHistoryThenCloses() {
        visit(start, "https://www.chatmaker.example/chat")
        activity.onBackPressedDispatcher.onBackPressed()
        // With two entries the first press steps back in history instead of closing.
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        // Only the start page is left, so the next press finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
