/*
 * Hosts one WebView that shows the app's web page and connects it to the phone: Android microphone
 * and camera permissions for the page's media requests, gallery and camera pickers for its file
 * inputs, and a JavaScript object for picking contacts and sending SMS invites. The Chrome client
 * callbacks start activity-result launchers that are registered as fields, and the launchers'
 * callbacks finish the work. The fields pending, fileCallback, cameraUri and pendingCaptureVideo
 * carry one request from its start to its result. Results reach the page through a ValueCallback
 * or by evaluating a global JavaScript function. Links to other hosts leave the WebView through
 * ACTION_VIEW.
 */
package se.miroro.aya

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.provider.ContactsContract
import android.provider.MediaStore
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class MainActivity : AppCompatActivity() {
    /**
     * Loaded only on a fresh start; after recreation the WebView history saved in the bundle is
     * restored instead.
     */
    private val startUrl = "https://www.chatmaker.example/aya-app.html"
    private lateinit var webView: WebView
    /**
     * The web media request waiting for the system permission dialog; only one is held, and an
     * older one is denied when a new one arrives.
     */
    private var pending: PermissionRequest? = null
    /**
     * The file chooser's callback; each path that ends a pick calls it once, with null on cancel
     * or failure, and then clears it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The content URI the photo app was told to write to; it is set only for photo capture.
     */
    private var cameraUri: Uri? = null
    /**
     * Keeps the photo-or-video choice across the camera permission request, because that
     * launcher's callback receives only the grant flag.
     */
    private var pendingCaptureVideo = false

    /**
     * Re-checks the real grants with allowed() instead of reading the results map, so the web
     * request is granted only when each capture type it asked for now has its Android permission.
     */
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val request = pending
        // Cleared before granting, so a later request never finds this one still pending.
        pending = null
        if (request == null) return@registerForActivityResult
        if (allowed(request)) request.grant(request.resources) else request.deny()
        if (results.any { !it.value }) {
            Toast.makeText(this, "Mikrofon eller kamera behövs för samtal.", Toast.LENGTH_LONG).show()
        }
    }
    private val pickFile = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val callback = fileCallback
        fileCallback = null
        var results = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        // A camera capture returns no data; fall back to the file it was told to write
        if (results == null || results.isEmpty()) {
            // For a video capture cameraUri is null, so an empty result stays null; on cancel the
            // result is null too, which tells the page that nothing was chosen.
            results = if (result.resultCode == RESULT_OK) cameraUri?.let { arrayOf(it) } else null
        }
        cameraUri = null
        // The callback is null only if the chooser was already answered on another path.
        callback?.onReceiveValue(results)
    }
    private val askCameraForPicker = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            openCapture(pendingCaptureVideo)
        } else {
            // On denial the chooser is answered with null, so the page's file input is released.
            fileCallback?.onReceiveValue(null)
            fileCallback = null
            Toast.makeText(this, "Kameran behövs för att ta en bild.", Toast.LENGTH_LONG).show()
        }
    }
    /**
     * On grant the whole pick runs again; on denial the page's optional onAyaContactsError hook
     * gets a quoted message, and the && guard turns the call into a no-op when the page defines no
     * hook.
     */
    private val askContacts = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) choosePhoneContacts()
        else webView.evaluateJavascript("window.onAyaContactsError && window.onAyaContactsError(${JSONObject.quote("Tillåt kontakter för att välja personer.")})", null)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        webView.setBackgroundColor(ContextCompat.getColor(this, R.color.paper))
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            // With multiple windows on, target=_blank links and window.open reach onCreateWindow
            // below instead of loading in place.
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        // Exposed to every page in this WebView as window.AyaAndroid; each bridge method checks
        // isOwnPage itself before acting.
        webView.addJavascriptInterface(PhoneContacts(), "AyaAndroid")
        webView.webViewClient = object : WebViewClient() {
            // Returns true for other hosts, which are opened outside, and false for the app's own
            // host or a host-less URI, which then load in the WebView.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = openOutside(request.url)
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    if (allowed(request)) request.grant(request.resources) else {
                        val permissions = mutableListOf<String>()
                        if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources) permissions += Manifest.permission.RECORD_AUDIO
                        if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources) permissions += Manifest.permission.CAMERA
                        // Only one request can wait for the dialog, so an older request still
                        // pending is denied and the page is not left waiting.
                        pending?.deny()
                        pending = request
                        askPermissions.launch(permissions.toTypedArray())
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // A chooser still open from before is answered with null first, because only one
                // callback is kept.
                fileCallback?.onReceiveValue(null)
                fileCallback = filePathCallback
                cameraUri = null
                val capture = fileChooserParams?.isCaptureEnabled == true
                val wantsVideo = fileChooserParams?.acceptTypes?.any { it.startsWith("video") } == true
                if (capture) {
                    pendingCaptureVideo = wantsVideo
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                        askCameraForPicker.launch(Manifest.permission.CAMERA)
                    } else {
                        openCapture(wantsVideo)
                    }
                } else {
                    openGallery(wantsVideo)
                }
                // Returning true means this activity owns filePathCallback and must answer it.
                return true
            }

            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // hitTestResult.extra holds the link under the last touch, so a window.open that
                // did not come from a tapped link finds no URL.
                val url = view.hitTestResult.extra
                if (!url.isNullOrBlank()) openOutside(Uri.parse(url))
                // No new window is ever created; a link to the app's own host is dropped here,
                // because openOutside ignores it.
                return false
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        // After recreation the saved history is restored instead of reloading the start URL;
        // onSaveInstanceState writes that history.
        if (savedInstanceState == null) webView.loadUrl(startUrl) else webView.restoreState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        webView.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * A capture type that was not requested counts as allowed, so a request for audio only needs
     * only RECORD_AUDIO.
     */
    private fun allowed(request: PermissionRequest): Boolean {
        val wantsAudio = PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources
        val wantsVideo = PermissionRequest.RESOURCE_VIDEO_CAPTURE in request.resources
        return (!wantsAudio || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) &&
            (!wantsVideo || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }

    private fun openGallery(allowVideo: Boolean) {
        val getContent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // Only one MIME family is offered: video when any accept type began with "video", and
            // images otherwise.
            type = if (allowVideo) "video/*" else "image/*"
        }
        val chooser = Intent.createChooser(getContent, if (allowVideo) "Välj video" else "Välj bild")
        pickFile.launch(chooser)
    }

    private fun openCapture(allowVideo: Boolean) {
        val action = if (allowVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE
        val intent = Intent(action)
        // When no app handles the capture action, the chooser is answered with null and a toast is
        // shown.
        if (intent.resolveActivity(packageManager) == null) {
            fileCallback?.onReceiveValue(null)
            fileCallback = null
            Toast.makeText(this, "Kameran kunde inte öppnas.", Toast.LENGTH_LONG).show()
            return
        }
        // Only photos get an EXTRA_OUTPUT file; a video capture depends on the data URI in the
        // returned intent.
        if (!allowVideo) {
            val directory = File(cacheDir, "camera").apply { mkdirs() }
            val file = File(directory, "aya-${System.currentTimeMillis()}.jpg")
            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            cameraUri = uri
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            // The ClipData and the grant flags give the camera app read and write access to the
            // content URI.
            intent.clipData = ClipData.newUri(contentResolver, "Aya", uri)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        pickFile.launch(intent)
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so both methods move to the
     * UI thread before reading webView.url.
     */
    inner class PhoneContacts {
        @JavascriptInterface
        fun choose() {
            runOnUiThread { if (isOwnPage()) choosePhoneContacts() }
        }

        @JavascriptInterface
        fun sendInvites(numbersJson: String) {
            this@MainActivity.sendInvites(numbersJson)
        }
    }

    /**
     * Called from the bridge and from the permission callback. Without READ_CONTACTS it asks for
     * the permission and returns, and askContacts calls back here on grant. The query runs on a
     * plain thread, and the page is checked again before delivery, since it may have navigated
     * away meanwhile.
     */
    fun choosePhoneContacts() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            askContacts.launch(Manifest.permission.READ_CONTACTS)
            return
        }
        Thread {
            val json = readPhoneContacts()
            runOnUiThread {
                if (isOwnPage()) {
                    // The JSON is passed as a quoted JavaScript string, so the page receives text
                    // to parse, not an object.
                    webView.evaluateJavascript("window.onAyaContacts && window.onAyaContacts(${JSONObject.quote(json)})", null)
                }
            }
        }.start()
    }

    /**
     * numbersJson must be a JSON array; invalid JSON, a non-array, or only blank entries do
     * nothing. For example, [" 0701 ", "", 5] gives "0701" and "5", because optString converts
     * numbers.
     */
    fun sendInvites(numbersJson: String) {
        runOnUiThread {
            if (!isOwnPage()) return@runOnUiThread
            val numbers = try {
                val array = JSONArray(numbersJson)
                (0 until array.length()).mapNotNull { index -> array.optString(index).trim().takeIf { it.isNotEmpty() } }
            } catch (_: JSONException) { emptyList() }
            if (numbers.isEmpty()) return@runOnUiThread
            val body = "Hej! Jag vill lägga till dig på Aya. Ladda ner appen här: https://www.chatmaker.example/aya.html"
            // Several recipients are joined with semicolons, for example smsto:0701;5.
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${numbers.joinToString(";")}"))
                .putExtra("sms_body", body)
            try { startActivity(intent) } catch (_: ActivityNotFoundException) {
                Toast.makeText(this, "Ingen SMS-app kunde öppnas.", Toast.LENGTH_LONG).show()
            }
        }
    }

    // Collects at most 800 contacts with a phone number or e-mail and returns up to 500 of them, sorted by name
    private fun readPhoneContacts(): String {
        // Keyed by contact ID in insertion order, so the several phone or e-mail rows of one
        // contact merge into one object.
        val contacts = linkedMapOf<String, JSONObject>()
        contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Phone.NUMBER
            ),
            null,
            null,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY + " COLLATE LOCALIZED ASC"
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
            val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY)
            val numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) {
                val id = idIndex.takeIf { it >= 0 }?.let(cursor::getString).orEmpty()
                // Once 800 distinct IDs are held, rows of new contacts are skipped, but rows of
                // contacts already held still fill in missing fields.
                if (id.isBlank() || (contacts.size >= 800 && id !in contacts)) continue
                val name = nameIndex.takeIf { it >= 0 }?.let(cursor::getString).orEmpty()
                // The name comes from the first row seen for that ID; a blank name gets a fixed
                // placeholder.
                val contact = contacts.getOrPut(id) {
                    JSONObject().put("id", id).put("name", name.ifBlank { "Namnlös" }).put("phone", "").put("email", "")
                }
                // The first row that gives a non-empty number wins; an empty number leaves the
                // field open for a later row.
                if (contact.getString("phone").isEmpty() && numberIndex >= 0) {
                    contact.put("phone", cursor.getString(numberIndex).orEmpty())
                }
            }
        }

        // This query is unsorted, so contacts that have only e-mail are added after the phone
        // contacts; that order matters only for the 800 cap, since the output is sorted again.
        contentResolver.query(
            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.ADDRESS
            ),
            null,
            null,
            null
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)
            val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME)
            val addressIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS)
            while (cursor.moveToNext()) {
                val id = idIndex.takeIf { it >= 0 }?.let(cursor::getString).orEmpty()
                if (id.isBlank() || (contacts.size >= 800 && id !in contacts)) continue
                val name = nameIndex.takeIf { it >= 0 }?.let(cursor::getString).orEmpty()
                val contact = contacts.getOrPut(id) { JSONObject().put("id", id).put("name", name.ifBlank { "Namnlös" }).put("phone", "").put("email", "") }
                if (contact.getString("email").isEmpty() && addressIndex >= 0) contact.put("email", cursor.getString(addressIndex).orEmpty())
            }
        }

        val array = JSONArray()
        // Entries with neither phone nor e-mail are dropped. The sort by lowercased name is plain
        // character order, unlike the localized order of the query, and is done before the first
        // 500 are kept.
        contacts.values
            .filter { it.getString("phone").isNotBlank() || it.getString("email").isNotBlank() }
            .sortedBy { it.getString("name").lowercase() }
            .take(500)
            .forEach { array.put(it) }
        return array.toString()
    }

    /**
     * Only these two exact hosts match; any other subdomain counts as outside.
     */
    private fun isOwnHost(host: String?): Boolean =
        host == "www.chatmaker.example" || host == "chatmaker.example"

    // The contacts bridge only answers pages served from the app's own site
    private fun isOwnPage(): Boolean {
        // When no page is loaded yet, access is refused.
        val uri = webView.url?.let(Uri::parse) ?: return false
        return uri.scheme == "https" && isOwnHost(uri.host)
    }

    private fun openOutside(uri: Uri): Boolean {
        // A URI without a host stays in the WebView.
        val host = uri.host ?: return false
        if (isOwnHost(host)) return false
        // Every other host is handed to the system, and true stops the WebView from loading it,
        // even when no app could open it.
        try { startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, "Ingen app kunde öppna länken.", Toast.LENGTH_LONG).show()
        }
        return true
    }
}
