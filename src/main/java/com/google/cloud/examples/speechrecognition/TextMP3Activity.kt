/*
 * Runs a single screen that turns typed text into an MP3 through a TextToSpeechHelper, then plays
 * the file or shares it with other apps. onCreate restores every input (text, file name, three
 * spinner positions and three slider values) from a private SharedPreferences store, and attaches
 * listeners that write each change straight back, so the screen reopens as it was left. Conversion
 * needs a Firebase user obtained through Google Sign-In, and the helper is only created once such
 * a user exists: in onResume, after a successful sign-in, or on a start click. localPath is
 * derived from the file name field and is the one path that playback and export read. An
 * interstitial ad is loaded on each resume, shown after a conversion request, and replaced by a
 * freshly loaded one once closed.
 */
package com.google.cloud.examples.speechrecognition

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StreamDownloadTask

import java.io.File
import java.io.InputStream
import java.util.Locale
import java.util.concurrent.ExecutionException

class TextMP3Activity : AppCompatActivity() {

    protected lateinit var editText: EditText
    protected lateinit var showText: TextView
    /**
     * Latest text from editText, refreshed on every edit; used for the character count and the
     * saved "txt" preference.
     */
    protected var ss: String? = null
    protected lateinit var languageCode: String
    protected lateinit var voiceName: String
    protected lateinit var voiceGender: String
    protected lateinit var startButton: Button
    protected lateinit var export: Button
    protected lateinit var spinner1: Spinner
    protected lateinit var spinner2: Spinner
    protected lateinit var spinner3: Spinner
    protected lateinit var seekBar1: SeekBar
    protected lateinit var seekBar2: SeekBar
    protected lateinit var seekBar3: SeekBar
    /**
     * Speed, pitch and volume values passed to startConvert; each is derived from its slider
     * position by a linear formula in the slider listeners and saved as a two-decimal string.
     */
    protected var speed1 = 1.0
    protected var pitch1 = 0.0
    protected var volume1 = 0.0
    protected lateinit var sharedPreferences: SharedPreferences
    protected lateinit var shareEditor: SharedPreferences.Editor
    /**
     * Name of the SharedPreferences file holding all persisted inputs; changing it loses
     * previously saved settings.
     */
    protected var SHARED_TAG = "TextToMP3"
    protected lateinit var imageView: ImageView
    /**
     * Replaced with a new instance after every release, because a released MediaPlayer cannot be
     * reused.
     */
    protected lateinit var mediaPlayer: MediaPlayer
    protected var txt = ""
    /**
     * Spinner positions for language, voice name and gender; onCreate restores them from
     * preferences with defaults 7, 2 and 0.
     */
    protected var pos = 7
    protected var pos2 = 0
    protected var pos3 = 0
    protected lateinit var progressBar: ProgressBar
    protected lateinit var textView2: TextView
    protected lateinit var textView3: TextView
    protected lateinit var textView4: TextView
    /**
     * Raw slider positions, saved alongside the derived values so the sliders can be restored
     * without inverting the formulas; defaults 20, 50 and 50 map to speed 1.00, pitch 0.00 and
     * volume 0.00.
     */
    protected var speedProgress = 20
    protected var pitchProgress = 50
    protected var volumeProgress = 50
    protected lateinit var nameEditText: EditText
    /**
     * Base name of the output file without the .mp3 suffix; it is also passed to startConvert.
     */
    protected var filename: String? = "output"

    /**
     * Absolute path that play and export open: external files directory, separator, filename and
     * ".mp3", recomputed whenever the file name field changes.
     */
    private lateinit var localPath: String
    /**
     * Created only while a Firebase user is signed in; null means the start button cannot convert
     * yet.
     */
    private var textToSpeechHelper: TextToSpeechHelper? = null

    private var mAuth: FirebaseAuth? = null

    private var mGoogleSignInClient: GoogleSignInClient? = null
    private lateinit var signInButton: SignInButton
    private lateinit var displayName: TextView
    private lateinit var signOutButton: Button

    private var pDialog: ProgressDialog? = null
    private lateinit var mInterstitialAd: InterstitialAd

    /**
     * Set by loadData; they hold the last Firebase Storage stream task and its stream.
     */
    private var mStreamTask: StreamDownloadTask? = null
    private var mInputStream: InputStream? = null
    /**
     * Result of the storage permission request; when it is false after a permission result, the
     * activity finishes.
     */
    private var mPermissionToWriteStorage = false


    /**
     * Blocks the calling thread until the Firebase Storage stream for mRef opens, then returns
     * that stream. Tasks.await throws IllegalStateException on the main thread, so this must run
     * on a background thread; a failed task surfaces as ExecutionException and an interrupted wait
     * as InterruptedException.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun loadData(mRef: StorageReference): InputStream? {
        mStreamTask = mRef.stream
        mInputStream = Tasks.await(mStreamTask!!).stream
        return mInputStream
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the window resize when the soft keyboard appears, so views below the text box stay
        // reachable.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setContentView(R.layout.textmp3)

        // Initializes the Mobile Ads SDK before onResume loads the first interstitial.
        MobileAds.initialize(this@TextMP3Activity)

        // Asks for storage access at every launch; onRequestPermissionsResult closes the activity
        // if it is refused.
        ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION)

        signInButton = findViewById(R.id.sign_in_button)
        signOutButton = findViewById(R.id.sign_out_button)
        startButton = findViewById(R.id.startButton)
        showText = findViewById(R.id.show)
        export = findViewById(R.id.export)
        imageView = findViewById(R.id.aliyunPlay)
        editText = findViewById(R.id.editText)
        spinner1 = findViewById(R.id.spinner1)
        spinner2 = findViewById(R.id.nameSpinner)
        spinner3 = findViewById(R.id.genderSpinner)
        seekBar1 = findViewById(R.id.seekBar1)
        seekBar2 = findViewById(R.id.seekBar2)
        seekBar3 = findViewById(R.id.seekBar3)
        textView2 = findViewById(R.id.text2)
        textView3 = findViewById(R.id.text3)
        textView4 = findViewById(R.id.text4)
        nameEditText = findViewById(R.id.fileEdit)

        pDialog = ProgressDialog(this@TextMP3Activity)

        mediaPlayer = MediaPlayer()


        // The !! throws if external storage is unavailable; this directory is the root of
        // localPath.
        val externalFilesDir = getExternalFilesDir(null)!!
        if (!externalFilesDir.exists()) {
            externalFilesDir.mkdir()
        }

        /************** Configure Google Sign-In  ******************/
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build()
        // requestIdToken with the web client ID makes the Google account carry an ID token, which
        // firebaseAuthWithGoogle exchanges for a Firebase credential.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance()

        signInButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                signIn()
            }
        })
        signOutButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                signOut()
            }
        })

        // All three adapters show display arrays; only the language spinner is mapped to a
        // separate values array, values_language, read by the same position.
        val gAdapter = ArrayAdapter.createFromResource(applicationContext, R.array.titles_language, R.layout.spinner_item)
        gAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)
        val gAdapter2 = ArrayAdapter.createFromResource(applicationContext, R.array.voiceName, R.layout.spinner_item)
        gAdapter2.setDropDownViewResource(R.layout.spinner_dropdown_item)
        val gAdapter3 = ArrayAdapter.createFromResource(applicationContext, R.array.genders, R.layout.spinner_item)
        gAdapter3.setDropDownViewResource(R.layout.spinner_dropdown_item)

        // Numeric settings are stored as strings and parsed back below; the int keys hold spinner
        // and slider positions.
        sharedPreferences = getSharedPreferences(SHARED_TAG, Context.MODE_PRIVATE)
        pos = sharedPreferences.getInt("pos", 7)
        pos2 = sharedPreferences.getInt("pos2", 2)
        pos3 = sharedPreferences.getInt("pos3", 0)
        txt = sharedPreferences.getString("txt", "Input text here!").toString()
        filename = sharedPreferences.getString("filename", "output").toString()
        voiceName = sharedPreferences.getString("voiceName", "Standard-A").toString()
        voiceGender = sharedPreferences.getString("voiceGender", "FEMALE").toString()
        // parseDouble expects a period as the decimal separator, which is why the listeners save
        // these values with Locale.US; a comma-formatted value would throw NumberFormatException
        // here.
        speed1 = java.lang.Double.parseDouble(sharedPreferences.getString("speed1", "1.00")!!)
        pitch1 = java.lang.Double.parseDouble(sharedPreferences.getString("pitch1", "0.00")!!)
        volume1 = java.lang.Double.parseDouble(sharedPreferences.getString("volume1", "0.00")!!)

        localPath = externalFilesDir.absolutePath + File.separator + filename + ".mp3"
        speedProgress = sharedPreferences.getInt("speedProgress", 20)
        pitchProgress = sharedPreferences.getInt("pitchProgress", 50)
        volumeProgress = sharedPreferences.getInt("volumeProgress", 50)

        // Display text uses the default locale, so a comma locale shows 1,00 while the stored
        // string stays 1.00.
        textView2.text = "Speed: " + String.format("%.2f", speed1)
        textView3.text = "Pitch: " + String.format("%.2f", pitch1)
        textView4.text = "Volume: " + String.format("%.2f", volume1)
        // Progress is set before the slider listeners are attached, so the loaded speed1, pitch1
        // and volume1 are kept as stored rather than recomputed here.
        seekBar1.progress = speedProgress
        seekBar2.progress = pitchProgress
        seekBar3.progress = volumeProgress


        editText.setText(txt)
        nameEditText.setText(filename)


        // Selections are applied before the item listeners are attached, so no listener runs for
        // them at this point.
        spinner1.setAdapter(gAdapter)
        spinner1.setSelection(pos, true)
        spinner2.setAdapter(gAdapter2)
        spinner2.setSelection(pos2, true)
        spinner3.setAdapter(gAdapter3)
        spinner3.setSelection(pos3, true)

        val languages = resources.getStringArray(R.array.values_language)
        // Set directly from the restored position so languageCode is valid before any selection
        // callback; titles_language and values_language must have the same order and length, or
        // this lookup picks the wrong code or throws.
        languageCode = languages[pos]

        spinner1.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                languageCode = languages[position]

                // Each listener writes only its own keys and calls apply, which saves
                // asynchronously without blocking the UI thread.
                shareEditor = sharedPreferences.edit()
                shareEditor.putInt("pos", position)
                shareEditor.apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        spinner2.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                // The visible item text is used verbatim as the voice name and saved under
                // voiceName; the gender spinner below does the same.
                voiceName = parent.getItemAtPosition(position).toString()
                shareEditor = sharedPreferences.edit()
                shareEditor.putInt("pos2", position)
                shareEditor.putString("voiceName", voiceName)
                shareEditor.apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        spinner3.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                voiceGender = parent.getItemAtPosition(position).toString()
                shareEditor = sharedPreferences.edit()
                shareEditor.putInt("pos3", position)
                shareEditor.putString("voiceGender", voiceGender)
                shareEditor.apply()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        })

        seekBar1.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {
                // Linear map from slider position to speed: 0.25 + i × 0.0375. Position 0 gives
                // 0.25, the default 20 gives 1.00, and 40 gives 1.75.
                speed1 = 0.25 + i * 0.0375
                textView2.text = "Speed: " + String.format("%.2f", speed1)

                shareEditor = sharedPreferences.edit()
                // Locale.US keeps a period in the saved string so onCreate can parse it back.
                shareEditor.putString("speed1", String.format(Locale.US, "%.2f", speed1))
                shareEditor.putInt("speedProgress", i)
                shareEditor.apply()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

                Log.e("------------", "开始滑动！")
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

                Log.e("------------", "停止滑动！")
            }
        }) //SeekBar Listener ends

        seekBar2.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {
                // Pitch = -20 + i × 0.4: position 0 gives -20.00, the default 50 gives 0.00, and
                // 75 gives 10.00.
                pitch1 = -20 + i * 0.4
                textView3.text = "Pitch: " + String.format("%.2f", pitch1)

                shareEditor = sharedPreferences.edit()
                shareEditor.putString("pitch1", String.format(Locale.US, "%.2f", pitch1))
                shareEditor.putInt("pitchProgress", i)
                shareEditor.apply()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

                Log.e("------------", "开始滑动！")
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

                Log.e("------------", "停止滑动！")
            }
        }) //SeekBar Listener ends

        seekBar3.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {
                // Volume = -16 + i × 0.32: position 0 gives -16.00, the default 50 gives 0.00, and
                // 25 gives -8.00.
                volume1 = -16 + i * 0.32
                textView4.text = "Volume: " + String.format("%.2f", volume1)

                shareEditor = sharedPreferences.edit()
                shareEditor.putString("volume1", String.format(Locale.US, "%.2f", volume1))
                shareEditor.putInt("volumeProgress", i)
                shareEditor.apply()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

                Log.e("------------", "开始滑动！")
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

                Log.e("------------", "停止滑动！")
            }
        }) //SeekBar Listener ends


        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {


            }

            override fun afterTextChanged(editable: Editable) {
                // Saves the whole text on every edit and shows its character count; after a
                // conversion the same showText view shows the output path instead.
                ss = editText.text.toString()
                showText.setText("Total number: " + ss!!.length)

                shareEditor = sharedPreferences.edit()
                shareEditor.putString("txt", ss)
                shareEditor.apply()
            }
        })

        nameEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {


            }

            override fun afterTextChanged(editable: Editable) {
                // Recomputing localPath keeps play and export pointed at the current name; an
                // empty name is still stored, but the start button refuses to convert with it.
                filename = nameEditText.text.toString()
                localPath = externalFilesDir.absolutePath + File.separator + filename + ".mp3"
                shareEditor = sharedPreferences.edit()
                shareEditor.putString("filename", filename)
                shareEditor.apply()
            }
        })

        startButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                // Conversion has three gates: a Firebase user, non-empty text and a non-empty file
                // name. If the helper does not exist yet, this click only creates it, so a second
                // click is needed to convert.
                if (mAuth!!.currentUser != null) {
                    //Starting the service
                    if (editText.text.toString() != "" && nameEditText.text.toString() != "") {
                        if (textToSpeechHelper != null) {
                            textToSpeechHelper!!.startConvert(editText.text.toString(), languageCode, voiceGender, voiceName, speed1, pitch1, volume1, filename)
                            showText.text = "Path is: /storage/Android/data/com.texttomp3/files/$filename.mp3"

                            Toast.makeText(this@TextMP3Activity, "Generate MP3 successfully, you can play and export now!", Toast.LENGTH_LONG).show()
                            // Runs after every conversion request; a loaded ad is shown, otherwise
                            // a new one starts loading.
                            showInterstitial()
                        } else {
                            textToSpeechHelper = TextToSpeechHelper(this@TextMP3Activity)
                        }
                    } else {
                        Toast.makeText(this@TextMP3Activity, "Please Input Text and file name first!", Toast.LENGTH_SHORT).show()
                    }

                } else {
                    Toast.makeText(this@TextMP3Activity, "You can use the Google TTS service only if you login Google", Toast.LENGTH_SHORT).show()
                }
            }
        })

        export.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Export does nothing if no file exists at localPath, for example before any
                // conversion under the current name.
                val f = File(localPath)
                if (f.exists()) {
                    shareFile(this@TextMP3Activity, localPath)
                }
            }
        })

        imageView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Toggle: while playing, stop and release, then install a fresh player in its Idle
                // state; otherwise start playback only if the file exists.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop()
                    mediaPlayer.release()
                    imageView.setImageResource(android.R.drawable.ic_media_play)
                    mediaPlayer = MediaPlayer()
                } else {
                    val f = File(localPath)
                    if (f.exists()) {
                        play(localPath)
                        imageView.setImageResource(android.R.drawable.ic_media_pause)
                    }
                }
            }
        })

    }


    /**
     * Returns the app-specific external files directory, creating it and any missing parents
     * first.
     */
    private fun createMP3Dir(context: Context): File {
        val finalDir = File(getExternalFilesDir(null)!!.absolutePath)
        if (!finalDir.exists()) {
            finalDir.mkdirs()
        }
        return finalDir
    }

    /**
     * Plays the file at path on the current mediaPlayer, which must be in its Idle state, as a
     * fresh instance is. A missing or zero-length file only shows a toast. Preparation is
     * asynchronous: onPrepared starts playback, and onCompletion resets the play icon and swaps in
     * a new player for the next call.
     */
    protected fun play(path: String) {
        val file = File(path)
        if (file.exists() && file.length() > 0) {
            try {
                // setDataSource throws IllegalStateException if the player is not Idle; the catch
                // below turns that, and any I/O error, into a "Play failed" toast.
                mediaPlayer.setDataSource(path)
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                mediaPlayer.prepareAsync()
                mediaPlayer.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                    override fun onPrepared(player: MediaPlayer?) {
                        mediaPlayer.start()
                    }
                })
                mediaPlayer
                        .setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                            override fun onCompletion(mp: MediaPlayer?) {
                                imageView
                                        .setImageResource(android.R.drawable.ic_media_play)
                                mediaPlayer.release()
                                mediaPlayer = MediaPlayer()
                            }
                        })
                // Returning false tells MediaPlayer the error is not handled, so it then calls the
                // completion listener, which restores the icon and replaces the player.
                mediaPlayer.setOnErrorListener { _, _, _ -> false }

            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, "Play failed", Toast.LENGTH_SHORT).show()
            }

        } else {
            Toast.makeText(this, "File does not exist!", Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * Sends the file at path to another app through the system share chooser; a null or empty path
     * returns without doing anything.
     */
    fun shareFile(context: Context, path: String?) {

        if (TextUtils.isEmpty(path)) {
            return
        }
        Toast.makeText(this@TextMP3Activity, "The MP3 file path is: /storage/Android/data/com.texttomp3/files", Toast.LENGTH_LONG).show()
        val intent = Intent(Intent.ACTION_SEND)
        // FileProvider turns the private file into a content URI; the authority must match a
        // provider declared in the manifest and the file must lie under one of its configured
        // paths, or getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path!!))


        // NEW_TASK is needed because the caller passes a Context that need not be an Activity. The
        // read grant lets the receiving app open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.putExtra(Intent.EXTRA_SUBJECT, "audio/mp3")
        intent.type = "audio/mp3"
        context.startActivity(Intent.createChooser(intent, "Share MP3"))
    }


    /************** Authentication Module begins here ***************/


    private fun displayProgressDialog() {
        // Non-cancelable, so the dialog stays up until hideProgressDialog runs from the sign-in
        // completion or from updateUI.
        pDialog!!.setMessage("Logging In.. Please wait...")
        pDialog!!.isIndeterminate = false
        pDialog!!.setCancelable(false)
        pDialog!!.show()
    }

    /**
     * Restores the signed-in view for a returning Firebase user; with no user, the layout's own
     * visibility is kept.
     */
    public override fun onStart() {
        super.onStart()
        // Check if user is signed in (non-null) and update UI accordingly.
        if (mAuth!!.currentUser != null) {
            updateUI(mAuth!!.currentUser)
        }
    }

    private fun signIn() {
        // The Google account chooser returns to onActivityResult under RC_SIGN_IN.
        val signInIntent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // getResult throws ApiException when sign-in failed or was cancelled; that case is
            // only logged and the UI is left as it is.
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // Google Sign In was successful, authenticate with Firebase
                val account = task.getResult(ApiException::class.java)

                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                // Google Sign In failed
                Log.w(TAG, "Google sign in failed", e)
            }

        }
    }

    /**
     * Exchanges the Google ID token for a Firebase credential and signs in. The completion
     * listener is tied to this activity, so it is removed if the activity stops before the task
     * finishes.
     */
    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        displayProgressDialog()

        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.id!!)

        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        mAuth!!.signInWithCredential(credential)
                .addOnCompleteListener(this) { task ->
                    if (task.isSuccessful) {
                        // Sign in success, update UI with the signed-in user's information
                        Log.d(TAG, "signInWithCredential:success")
                        val user = mAuth!!.currentUser
                        updateUI(user)

                        // After a successful sign-in any existing helper is destroyed and
                        // replaced, so a new helper is built once the user is signed in.
                        textToSpeechHelper?.destroy()
                        textToSpeechHelper = TextToSpeechHelper(this@TextMP3Activity)

                    } else {
                        // If sign in fails, display a message to the user.
                        Log.w(TAG, "signInWithCredential:failure", task.exception)
                        Toast.makeText(this@TextMP3Activity, "Login Failed: ", Toast.LENGTH_SHORT).show()
                    }

                    // Runs on both outcomes so the non-cancelable dialog does not stay up.
                    hideProgressDialog()
                }
    }

    /**
     * Shows either the user's name with a sign-out button or the sign-in button alone, and
     * dismisses the progress dialog in both cases.
     */
    private fun updateUI(user: FirebaseUser?) {
        hideProgressDialog()
        // Looked up on every call because displayName is not bound in onCreate.
        displayName = findViewById(R.id.displayName)
        if (user != null) {
            displayName.text = user.displayName
            displayName.visibility = View.VISIBLE
            signInButton.visibility = View.GONE
            signOutButton.visibility = View.VISIBLE
        } else {
            displayName.visibility = View.GONE
            signInButton.visibility = View.VISIBLE
            signOutButton.visibility = View.GONE
        }
    }

    private fun hideProgressDialog() {
        pDialog!!.dismiss()
    }

    /**
     * Does nothing when no Firebase user exists. Firebase sign-out takes effect at once; the UI
     * switches back to the sign-in button only after the Google client has also signed out.
     */
    private fun signOut() {
        if (mAuth!!.currentUser != null) {
            mAuth!!.signOut()
            mGoogleSignInClient!!.signOut()
                    .addOnCompleteListener(this@TextMP3Activity) { updateUI(null) }
        }

    }

    /************** Authentication Module ends here ***************/

    override fun onResume() {
        super.onResume()
        // Creates the helper on return to the screen when a user is signed in but no helper exists
        // yet.
        if (textToSpeechHelper == null) {
            if (mAuth!!.currentUser != null) {
                textToSpeechHelper = TextToSpeechHelper(this@TextMP3Activity)
            }
        }

        // A fresh interstitial is created and loaded on every resume, which also sets
        // mInterstitialAd before any start click can call showInterstitial.
        mInterstitialAd = newInterstitialAd()
        loadInterstitial()

    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Signing out here ends the Firebase session whenever this activity is destroyed,
        // including on a configuration change, so each new instance starts signed out.
        signOut()
        // The helper and the player are released so they hold no resources after the activity is
        // gone.
        if (textToSpeechHelper != null) {
            textToSpeechHelper!!.destroy()
            textToSpeechHelper = null
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop()
            mediaPlayer.release()
        }

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_PERMISSION) {
            // grantResults[0] holds the result for the only permission in PERMISSIONS. An interrupted
            // request delivers no results and counts as refused.
            mPermissionToWriteStorage = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        }
        // This check runs for every request code, so any permission result that arrives while no
        // storage grant is recorded closes the activity.
        if (!mPermissionToWriteStorage) finish()
    }

    /*AdMob*/
    private fun newInterstitialAd(): InterstitialAd {
        // Closing an ad calls goToNextLevel, which builds and loads a replacement for the next
        // conversion request.
        val interstitialAd = InterstitialAd(this)
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id))
        interstitialAd.setAdListener(object : AdListener() {

            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

            override fun onAdClosed() {
                goToNextLevel()
            }
        })
        return interstitialAd
    }

    /**
     * Shows the ad only when it has finished loading; otherwise it is replaced and a new one
     * starts loading.
     */
    private fun showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded) {
            mInterstitialAd.show()
        } else {
            goToNextLevel()
        }
    }

    /**
     * mInterstitialAd must already be assigned; onResume and goToNextLevel both create it just
     * before calling this.
     */
    private fun loadInterstitial() {
        // Load the ad.
        val adRequest = AdRequest.Builder()
                .setRequestAgent("android_studio:ad_template").build()
        mInterstitialAd.loadAd(adRequest)
    }

    private fun goToNextLevel() {
        mInterstitialAd = this.newInterstitialAd()
        this.loadInterstitial()
    }

    companion object {
        private var TAG = "TextToSpeechHelper"
        lateinit var credentialStream: InputStream

        /**
         * Request code matched in onActivityResult to recognise the Google sign-in result.
         */
        private var RC_SIGN_IN = 9001
        /**
         * Request code matched in onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSION = 200
        private val PERMISSIONS = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
    }
}
