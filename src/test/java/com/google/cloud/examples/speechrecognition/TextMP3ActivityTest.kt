/*
 * Drives TextMP3Activity under Robolectric through launch, permission, settings, sign-in,
 * conversion, playback, export and storage loading. One TextToSpeechServer is shared by all tests
 * through the lazy companion property, and tts.endpoint is pointed at it before each test.
 * FirebaseAuth is one object for the whole process, so each test signs out after itself. The
 * helpers click the real views: signIn answers the sign-in intent with the extras GoogleSignIn
 * reads, and convert fills in the name field, clicks start and returns where the MP3 should be.
 */
package com.google.cloud.examples.speechrecognition

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.cloud.texttospeech.standin.TextToSpeechServer
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.FirebaseStorage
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class TextMP3ActivityTest {

    @Before
    fun pointAtStandIn() {
        // The first access also starts the shared server. The helper reads tts.endpoint on each
        // request, so every conversion in the test goes to this server.
        System.setProperty("tts.endpoint", server.endpoint)
    }

    @After
    fun signOut() {
        // FirebaseAuth.getInstance() returns one object for the whole run. Without this, a user
        // signed in by one test would still be signed in for the next.
        FirebaseAuth.getInstance().signOut()
    }

    private fun launch(): ActivityController<TextMP3Activity> = Robolectric.buildActivity(TextMP3Activity::class.java).setup()

    /**
     * Advances the paused main looper by two seconds and runs whatever falls due, such as a
     * pending layout or a player's completion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    private fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * GoogleSignIn records the account under token-ada, so FirebaseAuth then finds the name Ada. A
     * null idToken gives an account that FirebaseAuth refuses.
     */
    private fun signIn(activity: Activity, idToken: String? = "token-ada") {
        activity.view<View>(R.id.sign_in_button).performClick()
        val request = shadowOf(activity).nextStartedActivity
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.action)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra(GoogleSignIn.EXTRA_ID, "ada-1").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Ada")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken))
    }

    /**
     * Callers read the file straight after the click without idling, so the click must finish the
     * conversion before it returns. A refused conversion leaves no file.
     */
    private fun convert(activity: Activity, name: String): File {
        activity.view<EditText>(R.id.fileEdit).setText(name)
        activity.view<View>(R.id.startButton).performClick()
        return File(activity.getExternalFilesDir(null), "$name.mp3")
    }

    private fun assertSignedOut(activity: Activity) {
        assertEquals(View.VISIBLE, activity.view<View>(R.id.sign_in_button).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.sign_out_button).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.displayName).visibility)
    }

    @Test
    fun startShowsDefaultsAsksPermissionAndIsSignedOut() {
        val activity = launch().get()
        assertEquals("Input text here!", activity.text(R.id.editText))
        assertEquals("output", activity.text(R.id.fileEdit))
        assertEquals("Speed: 1.00", activity.text(R.id.text2))
        assertEquals("Pitch: 0.00", activity.text(R.id.text3))
        assertEquals("Volume: 0.00", activity.text(R.id.text4))
        // These are the default positions of the language, voice name and gender spinners.
        // Position 7 of the language list is English (US).
        assertEquals(listOf(7, 2, 0), listOf(R.id.spinner1, R.id.nameSpinner, R.id.genderSpinner)
                .map { activity.view<Spinner>(it).selectedItemPosition })
        assertEquals("English (US)", activity.view<Spinner>(R.id.spinner1).selectedItem)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), request.requestedPermissions.toList())
        assertSignedOut(activity)
    }

    @Test
    fun grantedPermissionKeepsScreenAndRefusedClosesIt() {
        // Each pair is the answer to the start-up permission request and whether the activity must
        // then be finishing: granted keeps it open, denied closes it.
        for ((answer, closes) in listOf(PackageManager.PERMISSION_GRANTED to false, PackageManager.PERMISSION_DENIED to true)) {
            val activity = launch().get()
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
            assertEquals(closes, activity.isFinishing)
        }
    }

    @Test
    fun settingsShowTheirValueAndComeBackOnTheNextStart() {
        val first = launch().get()
        // As a pick from the drop-down does; the listener hears of it at the next layout.
        first.view<Spinner>(R.id.spinner1).setSelection(4, false)
        first.view<Spinner>(R.id.nameSpinner).setSelection(5, false)
        first.view<Spinner>(R.id.genderSpinner).setSelection(1, false)
        // Progress 100 on the speed bar, 0 on the pitch bar and 75 on the volume bar must read as
        // the labels checked below.
        first.view<SeekBar>(R.id.seekBar1).progress = 100
        first.view<SeekBar>(R.id.seekBar2).progress = 0
        first.view<SeekBar>(R.id.seekBar3).progress = 75
        first.view<EditText>(R.id.editText).setText("Hello there")
        // "Hello there" has 11 characters, counting the space, and the count updates as soon as
        // the text is set.
        assertEquals("Total number: 11", first.text(R.id.show))
        first.view<EditText>(R.id.fileEdit).setText("greeting")
        // Lets the layout run, so the spinner listeners hear the selections above before the
        // second launch reads the settings.
        idle()
        val labels = listOf("Speed: 4.00", "Pitch: -20.00", "Volume: 8.00")
        assertEquals(labels, listOf(first.text(R.id.text2), first.text(R.id.text3), first.text(R.id.text4)))

        // A new activity in the same process must come back with every value the first one left.
        val second = launch().get()
        idle()
        assertEquals(labels, listOf(second.text(R.id.text2), second.text(R.id.text3), second.text(R.id.text4)))
        assertEquals(listOf(100, 0, 75), listOf(R.id.seekBar1, R.id.seekBar2, R.id.seekBar3)
                .map { second.view<SeekBar>(it).progress })
        assertEquals(listOf("English (UK)", "Standard-D", "MALE"), listOf(R.id.spinner1, R.id.nameSpinner, R.id.genderSpinner)
                .map { second.view<Spinner>(it).selectedItem })
        assertEquals("Hello there", second.text(R.id.editText))
        assertEquals("greeting", second.text(R.id.fileEdit))

        // A locale that writes a decimal comma shows it, and the next start still reads the value.
        val locale = Locale.getDefault()
        // The default locale is restored in finally, so later tests keep the decimal dot.
        try {
            Locale.setDefault(Locale.GERMANY)
            second.view<SeekBar>(R.id.seekBar1).progress = 30
            // Progress 30 on the speed bar reads 1.38, which Germany writes with a comma.
            assertEquals("Speed: 1,38", second.text(R.id.text2))
            // A fresh launch under the same locale must read the stored speed back and show it the
            // same way.
            assertEquals("Speed: 1,38", launch().get().text(R.id.text2))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun signInShowsTheAccountAndSignOutBringsBackTheSignedOutState() {
        val activity = launch().get()
        signIn(activity)
        assertEquals("Ada", activity.text(R.id.displayName))
        assertEquals(View.VISIBLE, activity.view<View>(R.id.displayName).visibility)
        assertEquals(View.GONE, activity.view<View>(R.id.sign_in_button).visibility)
        assertEquals(View.VISIBLE, activity.view<View>(R.id.sign_out_button).visibility)
        // A dialog shown during sign-in must be closed again. If no dialog was ever shown,
        // getLatestDialog gives null and this line fails.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        activity.view<Button>(R.id.sign_out_button).performClick()
        assertSignedOut(activity)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun signInWithoutAnAccountOrAnIdTokenSignsNobodyIn() {
        val activity = launch().get()
        activity.view<View>(R.id.sign_in_button).performClick()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertSignedOut(activity)
        assertNull(ShadowToast.getLatestToast())

        // The account itself is accepted, but FirebaseAuth refuses a credential without an id
        // token. So a failure toast appears and nobody is signed in.
        signIn(activity, idToken = null)
        assertEquals("Login Failed: ", ShadowToast.getTextOfLatestToast())
        assertSignedOut(activity)
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun leavingTheScreenSignsOut() {
        val controller = launch()
        signIn(controller.get())
        // Taking the activity through pause, stop and destroy must sign the user out.
        controller.pause().stop().destroy()
        assertNull(FirebaseAuth.getInstance().currentUser)
    }

    @Test
    fun convertWritesTheMp3AndShowsItsPath() {
        val activity = launch().get()
        signIn(activity)
        val mp3 = convert(activity, "hello")
        val bytes = mp3.readBytes()
        // An MP3 frame starts with eleven set sync bits: 0xFF, then the top three bits of the next
        // byte, which the mask 0xE0 checks. The size over 1000 bytes rules out a near-empty file.
        assertTrue("an MP3 frame of speech", bytes.size > 1000 && bytes[0] == 0xFF.toByte() && bytes[1].toInt() and 0xE0 == 0xE0)
        assertEquals("Path is: /storage/Android/data/com.texttomp3/files/hello.mp3", activity.text(R.id.show))
        assertEquals("Generate MP3 successfully, you can play and export now!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun convertNeedsSignInTextAndName() {
        val activity = launch().get()
        convert(activity, "nobody")
        // The default text and a name are both in place, so only the missing sign-in can cause
        // this toast.
        assertEquals("You can use the Google TTS service only if you login Google", ShadowToast.getTextOfLatestToast())
        signIn(activity)
        activity.view<EditText>(R.id.editText).setText("")
        convert(activity, "notext")
        assertEquals("Please Input Text and file name first!", ShadowToast.getTextOfLatestToast())
        activity.view<EditText>(R.id.editText).setText("Some text")
        // The next toast has the same text as the last one, so clearing makes sure it comes from
        // this click.
        ShadowToast.reset()
        convert(activity, "")
        assertEquals("Please Input Text and file name first!", ShadowToast.getTextOfLatestToast())
        // None of the three refused clicks may leave a file behind.
        assertEquals(emptyList<String>(), activity.getExternalFilesDir(null)!!.list()!!.toList())
    }

    @Test
    fun slowerSpeedGivesLongerSpeech() {
        val activity = launch().get()
        signIn(activity)
        // Progress 0 is the slowest setting, and 100 reads as 4.00. The slow MP3 must be more than
        // twice the size of the fast one.
        activity.view<SeekBar>(R.id.seekBar1).progress = 0
        val slow = convert(activity, "slow")
        activity.view<SeekBar>(R.id.seekBar1).progress = 100
        val fast = convert(activity, "fast")
        assertTrue("${slow.length()} > ${fast.length()}", slow.length() > 2 * fast.length())
    }

    @Test
    fun playTogglesTheIconAndItReturnsToPlayWhenPlaybackEnds() {
        // Every media file reports a duration of 1000 ms and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val activity = launch().get()
        signIn(activity)
        convert(activity, "play")
        val button = activity.view<ImageView>(R.id.aliyunPlay)
        val icon = { shadowOf(button.drawable).createdFromResId }
        button.performClick()
        // Runs the posted preparation, so playback has started and the icon shows pause.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(android.R.drawable.ic_media_pause, icon())
        // A click while playing pauses and puts the play icon back.
        button.performClick()
        assertEquals(android.R.drawable.ic_media_play, icon())

        button.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(android.R.drawable.ic_media_pause, icon())
        // Reads the activity's current player through its non-public getter, to check its state
        // once playback ends.
        val player = TextMP3Activity::class.java.getDeclaredMethod("getMediaPlayer").apply { isAccessible = true }
        val finished = player.invoke(activity) as MediaPlayer
        // Two seconds pass the 1000 ms duration, so completion fires. The player must then be
        // released, which is the END state, and the icon must be back to play.
        idle()
        assertEquals(android.R.drawable.ic_media_play, icon())
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(finished).state)
    }

    @Test
    fun exportSharesTheMp3OnlyWhenItExists() {
        val activity = launch().get()
        signIn(activity)
        // Drops the sign-in intent, so the next check sees only what export starts.
        shadowOf(activity).clearNextStartedActivities()
        activity.view<EditText>(R.id.fileEdit).setText("shared")
        activity.view<View>(R.id.export).performClick()
        assertNull(shadowOf(activity).nextStartedActivity)

        val mp3 = convert(activity, "shared")
        activity.view<View>(R.id.export).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("audio/mp3", send.type)
        @Suppress("DEPRECATION") val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", stream.scheme)
        // The receiver gets read access to the content URI, and reading through it gives the same
        // bytes as the file.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertTrue(mp3.readBytes().contentEquals(activity.contentResolver.openInputStream(stream)!!.readBytes()))
    }

    @Test
    fun loadDataReturnsTheStoredObjectAndFailsForAMissingOne() {
        val activity = launch().get()
        val storage = FirebaseStorage.getInstance().reference
        val worker = Executors.newSingleThreadExecutor()
        // loadData runs on a worker thread, as the helper calls it. The text must match the file
        // behind the storage reference.
        val key = worker.submit<String> { activity.loadData(storage.child("tts_api_key.txt"))!!.bufferedReader().readText() }.get()
        assertEquals(File("stubs/storage/tts_api_key.txt").readText(), key)
        // A missing object makes loadData throw ExecutionException, which counts as true. A normal
        // return counts as false.
        val missing = worker.submit<Boolean> {
            try {
                activity.loadData(storage.child("missing"))
                false
            } catch (e: ExecutionException) {
                true
            }
        }.get()
        assertTrue(missing)
        worker.shutdown()
    }

    companion object {
        /**
         * Started on a free port at the first pointAtStandIn and shared by every test in the
         * class.
         */
        private val server by lazy { TextToSpeechServer.start(0) }
    }
}
