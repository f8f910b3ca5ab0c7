/*
 * Robolectric tests drive the app from a drive of generated PNG photos, through photo selection
 * and Print, to the print SDK's checkout screen. They then check what the local PrintServer
 * received and which scripts the screen ran in its WebView. Page records every script as a
 * function name with its JSON argument, so assertions can count, filter and compare the calls in
 * order. Each test starts a server first; stop() then clears the base-URL property, TestDrive and
 * selection mode, so state does not carry between tests. The later tests build the SDK's
 * package-private classes by reflection (cipher, upload connection, thumbnail task, toolbar
 * styles) and check each one on its own.
 */
package com.seltemex.petphotosaver

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.security.keystore.KeyGenParameterSpec
import android.view.View
import android.widget.TextView
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.elsadex.libs.spa.FFImage
import com.elsadex.libs.spa.FujifilmSPA
import com.elsadex.libs.spa.SPACheckoutActivity
import com.elsadex.libs.spa.SPALogQueue
import com.elsadex.libs.spa.handlers.FujifilmFileUploadHandler
import com.elsadex.libs.spa.listeners.SPAThumbnailTaskListener
import com.elsadex.libs.spa.models.spaApi.SPAEnvironmentConfig
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.main.viewFiles.ViewFilesLoader
import com.seltemex.petphotosaver.main.viewFiles.ViewerData
import com.seltemex.petphotosaver.main.viewFiles.fragment.setUserSelectingPhotos
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.stubs.PrintServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowWebView
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Cipher
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/**
 * Print from the Photos tab and from a pet profile opens the print SDK's screen, which hands
 * the photos to the print service's page and uploads them to the service (stand-in: stubs/.../PrintServer).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The stand-in speaks the JDK's own TLS, which fails to start while Robolectric puts Conscrypt first.
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = [PrintTest.Page::class])
class PrintTest {

    /** The WebView engine's side of the page: keeps every script run in it (Robolectric keeps only the last). */
    @Implements(WebView::class)
    class Page : ShadowWebView() {
        /**
         * Calls are kept in the order the scripts ran, and earlier ones are never removed, so a
         * test can compare runs made before and after a page change.
         */
        val calls = ArrayList<Pair<String, JSONObject>>()

        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            // The backreference \1 accepts only scripts shaped "window.NAME && window.NAME(ARG);".
            // Any other script makes find return null, and the !! then fails the test. For
            // example, "window.spaImageUploaded && window.spaImageUploaded({"id":"a"});" yields
            // the name spaImageUploaded and the argument {"id":"a"}. JSONObject throws if the
            // argument is not an object.
            val call = Regex("""^window\.(\w+) && window\.\1\((.*)\);$""").find(script)!!.groupValues
            calls.add(call[1] to JSONObject(call[2]))
            // Delegating keeps Robolectric's own record of the last script and its handling of the
            // callback.
            super.evaluateJavascript(script, callback)
        }
    }

    /**
     * Gives each test a new folder that serves as the drive, so no photos carry over from another
     * test.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: PrintServer
    /**
     * These are plain 24-bit RGB values, the same form colorOf compares against and returns.
     */
    private val red = 0xFF0000
    private val blue = 0x0000FF

    @Before fun startService() {
        server = PrintServer.start()
        server.useAsPrintService()
    }

    @After fun stop() {
        // Teardown undoes global state: the server, the base-URL property that
        // uploadsThatFailAreReportedToThePage sets, TestDrive's drive, and the static selection
        // flag.
        server.stop()
        System.clearProperty(SPAEnvironmentConfig.BASE_URL_PROPERTY)
        TestDrive.reset()
        setUserSelectingPhotos(false)
    }

    /** A signed-in user's main screen with a drive whose Backups hold a red, a blue and a green photo. */
    private fun mainScreenWithPhotos(profiles: String? = null): MainActivity {
        val drive = tmp.newFolder("1A2B-3C4D")
        for ((name, color) in listOf("red" to red, "blue" to blue, "green" to 0x00FF00)) {
            // Each colour gets a 640x480 photo and a 32x24 dot-file copy. Both are a single solid
            // colour, so whichever one the app reads, colorOf gives the same answer.
            photo(File(drive, "Backups/$name.png"), color, 640)
            photo(File(drive, "Backups/.$name.png"), color, 32)
        }
        // The profiles file is written only when a test passes JSON, so the other tests run
        // without any pet profiles.
        if (profiles != null) {
            File(drive, "Pet Photo Saver/Data").mkdirs()
            File(drive, "Pet Photo Saver/Data/PPS_PROFILES.JSON").writeText(profiles)
        }
        // Sign-in and the storage permission are set before launch, so the intro screen goes on to
        // start MainActivity.
        Preferences.setUserSignedIn(true)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intro = StartTest.launch()
        // MainActivity is built from the intent that the intro screen started, not from a bare
        // intent.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(intro).nextStartedActivity).setup().get()
        // The drive is plugged in only after the main screen exists, and access is granted to that
        // activity.
        TestDrive.plugIn(drive)
        TestDrive.grantAccess(main)
        // Waits until the loader reports Completed, so the grids have their assets before any cell
        // is tapped.
        TestDrive.waitFor { ViewFilesLoader.instance.status == ViewFilesLoader.ViewerSearcherStatus.Completed }
        return main
    }

    private fun photo(file: File, color: Int, width: Int) {
        file.parentFile!!.mkdirs()
        // Height is three quarters of the width: 640 gives 480 and 32 gives 24.
        val image = BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, color)
        ImageIO.write(image, "png", file)
    }

    /** The colour at the middle of an encoded image, to the nearest of red, blue and green. */
    private fun colorOf(bytes: ByteArray): Int {
        val image = ImageIO.read(ByteArrayInputStream(bytes))
        // The middle pixel is sampled, away from the edges, where scaling or JPEG coding may blend
        // colours.
        val rgb = image.getRGB(image.width / 2, image.height / 2)
        // The nearest colour is the one with the smallest sum of per-channel differences. For
        // 0xF01008, red scores 8+16+15=39, blue 247+16+240=503 and green 8+239+240=487, so red
        // wins. The alpha byte is never read, because the shifts stop at 16 and each result is
        // masked to 0xFF.
        return listOf(0xFF0000, 0x0000FF, 0x00FF00).minByOrNull { c ->
            (0..2).sumOf { Math.abs(((rgb shr (it * 8)) and 0xFF) - ((c shr (it * 8)) and 0xFF)) }
        }!!
    }

    private fun select(main: MainActivity, item: Int) {
        main.findViewById<BottomNavigationView>(R.id.btm_nvgtn_main).selectedItemId = item
        TestDrive.waitFor { true }
    }

    /** Taps the grid's cells at the given positions, each time after laying the main screen out as a frame does. */
    private fun tapCells(main: MainActivity, grid: Int, vararg positions: Int) {
        val root = main.window.decorView
        for (position in positions) {
            // Robolectric draws no frames, so the screen is measured and laid out to 320x470 by
            // hand before each tap. Without this the RecyclerView binds no holders,
            // findViewHolderForAdapterPosition returns null and the !! fails. Layout is repeated
            // for every tap because the previous click may have changed the grid.
            root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, 320, 470)
            main.findViewById<RecyclerView>(grid).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        }
    }

    /** After Print: the request that started the SDK's screen (307). */
    private fun checkoutRequest(main: MainActivity): Intent {
        var request: ShadowActivity.IntentForResult? = null
        TestDrive.waitFor {
            // Each read takes the next recorded start off the queue, so the loop skips earlier
            // activity starts until it reaches the checkout screen.
            request = shadowOf(main).nextStartedActivityForResult
            request?.intent?.component?.className == SPACheckoutActivity::class.java.name
        }
        // The request code must be 307, the same code passed to checkout in
        // toolbarStylesThatLeaveOutAColourKeepItsDefault.
        assertEquals(307, request!!.requestCode)
        return request!!.intent
    }

    /** The SDK's screen opened, with its toolbar, and the service's page (at base) loaded in it. */
    private fun open(request: Intent, base: String = server.url): SPACheckoutActivity {
        val screen = Robolectric.buildActivity(SPACheckoutActivity::class.java, request).setup().get()
        assertTrue(screen.findViewById<View>(R.id.fujifilm_sdk_toolbar_back_button).isShown)
        assertTrue(screen.findViewById<View>(R.id.fujifilm_sdk_toolbar_right_button).isShown)
        val web = screen.findViewById<WebView>(R.id.spa_web_view)
        // Robolectric's WebView loads nothing, so the test checks only the URL it was asked to
        // load. It then invokes the page-finished callback by hand, which is what makes the screen
        // send its scripts.
        assertEquals("$base/home", shadowOf(web).lastLoadedUrl)
        shadowOf(web).webViewClient.onPageFinished(web, "$base/home")
        return screen
    }

    private fun page(screen: SPACheckoutActivity): Page = Shadow.extract(screen.findViewById<WebView>(R.id.spa_web_view))

    /** The two photos reached the service and the page: thumbnails and upload results, by colour. */
    private fun assertPrinted(screen: SPACheckoutActivity, colors: Set<Int>) {
        val page = page(screen)
        // Uploads run in the background, so the test waits for both result scripts before reading
        // the server.
        TestDrive.waitFor { page.calls.count { it.first == "spaImageUploaded" } == 2 }
        val uploads = server.uploads
        assertEquals(2, uploads.size)
        for (upload in uploads) {
            assertEquals("apiKey=YOUR_FUJIFILM_SPA_API_KEY", upload.authorization)
            assertEquals("image/png", upload.contentType)
        }
        // Colours are compared as sets, so upload order does not matter. Two uploads that both
        // match {red, blue} must be one of each.
        assertEquals(colors, uploads.map { colorOf(it.body) }.toSet())

        val thumbnails = page.calls.filter { it.first == "spaImageThumbnail" }.map { it.second }
        assertEquals(2, thumbnails.size)
        assertEquals(colors, thumbnails.map {
            val uri = it.getString("thumbnail")
            // Thumbnails reach the page as JPEG data URIs. The Base64 after the comma is decoded
            // and read back for its colour.
            assertTrue(uri.startsWith("data:image/jpeg;base64,"))
            colorOf(Base64.getDecoder().decode(uri.substringAfter(",")))
        }.toSet())
        val results = page.calls.filter { it.first == "spaImageUploaded" }.map { it.second }
        // Each upload result carries the id of one of the thumbnails. Every result reports success
        // with a count of 2, and the ids in the server's responses are exactly the ids of the
        // server's uploads.
        assertEquals(thumbnails.map { it.getString("id") }.toSet(), results.map { it.getString("id") }.toSet())
        assertTrue(results.all { it.getBoolean("success") && it.getInt("count") == 2 })
        assertEquals(uploads.map { it.id }.toSet(), results.map { JSONObject(it.getString("response")).getString("id") }.toSet())
    }

    @Test
    fun photosTabPrintsTheTwoSelectedPhotos() {
        val screen = open(printFromPhotosTab(mainScreenWithPhotos(), "red.png", "blue.png"))
        assertPrinted(screen, setOf(red, blue))
        // The shadow's canGoBack is false by default, so back finishes the screen at once. Compare
        // photosGoOnlyToTheServicePagesAndBackStepsThroughThemFirst.
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun petProfilePrintsTheTwoSelectedPhotos() {
        // The profile lists two image paths relative to the drive, in the same form as the Backups
        // files created above.
        val main = mainScreenWithPhotos("""[{"id": 1, "name": "Rex", "birth": "", "avatar": "", "gender": "male", "owner": "",
            "images": ["Backups/red.png", "Backups/blue.png"]}]""")
        select(main, R.id.navigation_pets)
        // Position 0 is Rex, the only profile, and tapping it opens the view of that profile's
        // photos.
        tapCells(main, R.id.rv_pet_profile_view_all, 0)
        TestDrive.waitFor { main.findViewById<View>(R.id.btn_pet_profile_view_selected_select) != null }
        assertEquals("Rex", main.findViewById<TextView>(R.id.tv_profile_view_selected_pet_name).text)
        // Select mode must be switched on before taps select photos, rather than open them.
        main.findViewById<View>(R.id.btn_pet_profile_view_selected_select).performClick()
        tapCells(main, R.id.rv_pet_profile_view_selected, 0, 1)
        main.findViewById<View>(R.id.btn_pet_profile_view_selected_print).performClick()

        val screen = open(checkoutRequest(main))
        assertPrinted(screen, setOf(red, blue))
        // The toolbar's back button finishes the screen directly, without going through
        // onBackPressed.
        screen.findViewById<View>(R.id.fujifilm_sdk_toolbar_back_button).performClick()
        assertTrue(screen.isFinishing)
    }

    /** Photos tab, the named photos selected, Print: the request that starts the SDK's screen. */
    private fun printFromPhotosTab(main: MainActivity, vararg photos: String): Intent {
        select(main, R.id.navigation_photos)
        main.findViewById<View>(R.id.select_button).performClick()
        // Positions are looked up by asset name, so the test does not depend on grid order. A
        // missing name gives -1, no view holder is found and the !! fails.
        val names = ViewerData.instance.assets.map { it.assetName }
        tapCells(main, R.id.rv_view_files, *photos.map { names.indexOf(it) }.toIntArray())
        main.findViewById<View>(R.id.btn_view_files_print).performClick()
        return checkoutRequest(main)
    }

    @Test
    fun uploadsThatFailAreReportedToThePage() {
        val request = printFromPhotosTab(mainScreenWithPhotos(), "red.png", "blue.png")
        // The print service cannot be reached.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The property is set after the request is built and before the screen opens, so only the
        // screen's uploads go to the closed port.
        System.setProperty(SPAEnvironmentConfig.BASE_URL_PROPERTY, "https://127.0.0.1:$closed")

        val page = page(open(request, "https://127.0.0.1:$closed"))
        TestDrive.waitFor { page.calls.count { it.first == "spaImageUploaded" } == 2 }
        assertEquals(2, page.calls.count { it.first == "spaImageThumbnail" })
        // Unreachable uploads still produce two thumbnails. Both upload results report failure
        // with code 400, and nothing reaches the server.
        assertTrue(page.calls.filter { it.first == "spaImageUploaded" }.all { !it.second.getBoolean("success") && it.second.getInt("code") == 400 })
        assertTrue(server.uploads.isEmpty())
    }

    @Test
    fun photosGoOnlyToTheServicePagesAndBackStepsThroughThemFirst() {
        val screen = open(printFromPhotosTab(mainScreenWithPhotos(), "red.png"))
        val page = page(screen)
        // One photo gives two calls: a thumbnail and an upload result.
        TestDrive.waitFor { page.calls.size == 2 }
        val web = screen.findViewById<WebView>(R.id.spa_web_view)
        val client = shadowOf(web).webViewClient

        // A page elsewhere gets nothing; the service's next page gets every result again.
        client.onPageStarted(web, "https://elsewhere.example/home", null)
        client.onPageFinished(web, "https://elsewhere.example/home")
        // Appending "0" right after the port gives a URL that begins with the server's URL but
        // names another port, and it adds no calls. So matching is not a plain string-prefix
        // check.
        client.onPageFinished(web, server.url + "0/home")
        assertEquals(2, page.calls.size)
        client.onPageStarted(web, server.url + "/checkout", null)
        client.onPageFinished(web, server.url + "/checkout")
        val calls = page.calls.map { it.first to it.second.toString() }
        // The service's next page receives the same two calls again, in the same order and with
        // the same arguments.
        assertEquals(calls.subList(0, 2), calls.subList(2, 4))

        // Back goes back in the page's history first; the X leaves at once.
        shadowOf(web).setCanGoBack(true)
        screen.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(R.id.fujifilm_sdk_toolbar_right_button).performClick()
        assertTrue(screen.isFinishing)
    }

    /** One of the SDK's own (package-private) classes, made as its callers in the SDK make it. */
    private fun sdk(name: String, vararg args: Any?): Any = Class.forName("com.elsadex.libs.spa.$name").declaredConstructors
        .first { it.parameterCount == args.size }.apply { isAccessible = true }.newInstance(*args)

    /**
     * The first declared method with that name is taken, so an overload cannot be chosen by
     * argument types. Inherited methods are not searched.
     */
    private fun Any.call(method: String, vararg args: Any?): Any? =
        javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(this, *args)

    /** The device's key store (AndroidKeyStore), which the JVM lacks: keys in memory, AES keys made by its KeyGenerator. */
    class DeviceKeys : KeyStoreSpi() {
        // Keys live in a static map that every DeviceKeys instance and DeviceKeyGenerator share.
        // The cipher test clears it in its finally block.
        companion object { val keys = HashMap<String, Key>() }
        // Loading is a no-op, so the load call that KeyStore requires before use succeeds without
        // a stream.
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        // Only secret keys are held, so there are never certificates, chains or creation dates.
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
        // Only the store's key-object path is supported; raw key bytes, certificate entries and
        // saving all throw.
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /**
     * Creates AES keys for the AndroidKeyStore provider that the cipher test registers. The alias
     * comes from the KeyGenParameterSpec given at init, and each generated key is a random 128-bit
     * AES key stored under that alias, so DeviceKeys can return it later.
     */
    class DeviceKeyGenerator : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * Only the parameter-spec form of init is supported; the cast fails for any spec that is
         * not a KeyGenParameterSpec.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(16).also { SecureRandom().nextBytes(it) }, "AES").also { DeviceKeys.keys[alias] = it }
    }

    @Test
    fun cipherGivesEveryValueItsOwnIvAndStillReadsValuesStoredBefore() {
        // The provider is registered under the name AndroidKeyStore, so lookups by that provider
        // name reach DeviceKeys and DeviceKeyGenerator. The finally block removes it again so
        // other tests do not see it.
        Security.addProvider(object : Provider("AndroidKeyStore", "1", "the device's key store") {}.apply {
            put("KeyStore.AndroidKeyStore", DeviceKeys::class.java.name)
            put("KeyGenerator.AES", DeviceKeyGenerator::class.java.name)
        })
        try {
            val cipher = sdk("KeyStoreCipher", app)
            // Encrypting the same value twice must give different outputs, yet both must decrypt
            // back to "4242".
            val values = List(2) { cipher.call("encrypt", "4242") as String }
            assertNotEquals(values[0], values[1])
            assertEquals(listOf("4242", "4242"), values.map { cipher.call("decrypt", it) })

            // A value stored with the one IV that every value had before.
            val iv = byteArrayOf(0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31, 0x30, 0x2F, 0x2E, 0x2D, 0x2C)
            // This ciphertext is made with the key the cipher created and a fixed 12-byte IV, with
            // a 128-bit tag. The output holds only the ciphertext and tag, so decrypt has to read
            // values that carry no IV of their own.
            val stored = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, DeviceKeys.keys["FujifilmEncryption"], GCMParameterSpec(128, iv))
            }.doFinal("4242".toByteArray())
            assertEquals("4242", cipher.call("decrypt", Base64.getEncoder().encodeToString(stored)))
        } finally {
            Security.removeProvider("AndroidKeyStore")
            DeviceKeys.keys.clear()
        }
    }

    @Test
    fun fileUrlUploadSendsItsJsonAsUtf8() {
        // The stand-in keeps the body of an upload as it came.
        val connection = sdk("utils.FileUploadConnection", server.url + "/api/upload", SPALogQueue("key", FujifilmSPA.SdkEnvironment.Production))
        connection.call("setRequestHeader", "Authorization", "apiKey=key")
        connection.call("writeUploadRequest", "https://photos.example/red.png", null)
        var code = 0
        // Either handler method records the HTTP code, so the code stays 0 only if neither one is
        // called.
        connection.call("readResponse", object : FujifilmFileUploadHandler {
            override fun onSuccess(responseBody: String, httpCode: Int) { code = httpCode }
            override fun onFailure(message: String?, httpCode: Int) { code = httpCode }
        })
        assertEquals(200, code)
        val upload = server.uploads.single()
        assertEquals("application/json", upload.contentType)
        // The body must decode as UTF-8 into a JSON array whose first object's Url is the address
        // that was written.
        assertEquals("https://photos.example/red.png", JSONArray(String(upload.body, Charsets.UTF_8)).getJSONObject(0).getString("Url"))
    }

    @Test
    fun remoteThumbnailStopsListeningOnceTheHostHasAnswered() {
        val broadcasts = LocalBroadcastManager.getInstance(app)
        val answer = Intent("ACTION_GET_IMAGE_RESPONSE")
        // The host answers with its thumbnail's address.
        val host = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // The host echoes back the request extra it was sent, together with a thumbnail
                // address, so the answer names the image that was asked for.
                broadcasts.sendBroadcast(answer.putExtra("EXTRA_IMAGE_REQUEST", intent.getSerializableExtra("EXTRA_IMAGE_REQUEST"))
                    .putExtra("EXTRA_GENERATED_IMAGE_STRING", "https://thumbs.example/red.jpg"))
            }
        }
        broadcasts.registerReceiver(host, IntentFilter("ACTION_GET_IMAGE"))
        // The list is synchronized because the listener runs on the task's thread while the test
        // thread reads it.
        val thumbnails = Collections.synchronizedList(ArrayList<String>())
        val listener = SPAThumbnailTaskListener { _, thumbnail, _ -> thumbnails.add(thumbnail) }
        // The task runs on its own thread, and the test waits for that thread to end before
        // checking the thumbnails.
        val task = Thread(sdk("utils.RemoteThumbnailTask", app, FFImage("/photos/red.png"), listener, sdk("utils.RequestMetadata", true)) as Runnable)
        task.start()
        TestDrive.waitFor { !task.isAlive }
        assertEquals(listOf("https://thumbs.example/red.jpg"), thumbnails)

        // A later answer for the same image is not the finished task's: once AsyncTask's serial
        // executor has run what it may have started, there is still one thumbnail.
        broadcasts.sendBroadcast(answer)
        TestDrive.idle()
        val drained = CountDownLatch(1)
        // AsyncTask.execute uses the serial executor, so this latch is counted down only after
        // anything queued before it has run.
        AsyncTask.execute { drained.countDown() }
        assertTrue(drained.await(10, TimeUnit.SECONDS))
        assertEquals(1, thumbnails.size)
        broadcasts.unregisterReceiver(host)
    }

    @Test
    fun toolbarStylesThatLeaveOutAColourKeepItsDefault() {
        // Checkout starts the SDK's screen from the application context, so that is where the next
        // started activity is read from.
        FujifilmSPA.getInstance().checkout(app, 307, "key", FujifilmSPA.SdkEnvironment.Production, null, true, arrayListOf(), null,
            FujifilmSPA.LaunchPage.Home, null)
        val screen = Robolectric.buildActivity(SPACheckoutActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val toolbar = screen.findViewById<Toolbar>(R.id.spa_toolbar)
        val title = screen.findViewById<TextView>(R.id.fujifilm_sdk_toolbar_text_view)
        // The title colour is recorded before styling, because the style JSON sets no title
        // colour.
        val titleColor = title.currentTextColor
        // Only the bar's colour, at once (no animation duration).
        sdk("ToolbarManager", toolbar, screen).call("applyStyles", """{"colors": {"barColor": "#336699"}}""")
        // The bar's colour is set at full opacity, so #336699 becomes 0xFF336699.
        assertEquals(0xFF336699.toInt(), (toolbar.background as ColorDrawable).color)
        assertEquals(titleColor, title.currentTextColor)
    }
}
