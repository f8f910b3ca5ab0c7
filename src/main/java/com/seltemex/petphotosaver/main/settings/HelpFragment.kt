/*
 * Builds the help screen: it links to a support web page and to the advanced settings screen,
 * emails the app's compressed logs, and flips two global preferences for photos and video.
 * onCreateView inflates the layout, and initUI binds every control. Each text button and its arrow
 * button call the same action, so either one can be tapped. Only the two toggle buttons are kept
 * as fields, because their images are refreshed after each flip. Every toggle image is read back
 * from Preferences rather than held locally. Other screens open by being added as fragments to
 * MainActivity.
 */
package com.seltemex.petphotosaver.main.settings

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.FileProvider
import com.seltemex.petphotosaver.R
import com.seltemex.petphotosaver.main.MainActivity
import com.seltemex.petphotosaver.supportingFiles.BaseFragment
import com.seltemex.petphotosaver.utils.PKLogger
import com.seltemex.petphotosaver.utils.Preferences
import com.seltemex.petphotosaver.web.WebFragment

class HelpFragment : BaseFragment() {

    /**
     * Set in initUI and used again by togglePhoto and toggleVideo; calling either toggle method
     * before initUI would hit an uninitialized field.
     */
    private lateinit var photoToggle: ImageButton
    private lateinit var videoToggle: ImageButton

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_help, container, false)

        initUI(view)

        return view
    }

    fun initUI(view: View) {
        val titleView = view.findViewById<TextView>(R.id.app_bar_title)
        titleView.setText(getString(R.string.help_title))

        val contactSupportButton = view.findViewById<Button>(R.id.btn_help_contact_support)
        val contactSupportArrow = view.findViewById<ImageButton>(R.id.btn_help_contact_support_arrow)
        contactSupportButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                contactSupport()
            }
        })
        contactSupportArrow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                contactSupport()
            }
        })

        val emailLogButton = view.findViewById<Button>(R.id.btn_help_email_log)
        val emailLogArrow = view.findViewById<ImageButton>(R.id.btn_help_email_log_arrow)
        emailLogButton.setOnClickListener(emailLogToSupport())
        emailLogArrow.setOnClickListener(emailLogToSupport())

        photoToggle = view.findViewById(R.id.btn_help_photo_toggle)
        photoToggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                togglePhoto()
            }

        })
        videoToggle = view.findViewById(R.id.btn_help_video_toggle)
        videoToggle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                toggleVideo()
            }

        })

        // The starting images come from the stored values, so the screen matches Preferences when
        // first shown; for example, enabled photos show toggle_on.
        photoToggle.setImageResource(if (Preferences.isPhotosEnabled()) { R.drawable.toggle_on } else { R.drawable.toggle_off })
        videoToggle.setImageResource(if (Preferences.isVideoEnabled()) { R.drawable.toggle_on } else { R.drawable.toggle_off })

        val advanced = view.findViewById<Button>(R.id.btn_help_advanced)
        advanced.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                advancedWasClicked()
            }
        })
        val advancedArrow = view.findViewById<ImageButton>(R.id.btn_help_advanced_arrow)
        advancedArrow.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                advancedWasClicked()
            }
        })
    }

    private fun togglePhoto() {
        // Writes the negated value and then reads Preferences again to pick the image, so the
        // drawable follows what the store reports after the write. If photos were on, they are
        // saved as off and toggle_off is shown.
        Preferences.setPhotosEnabled(!Preferences.isPhotosEnabled())
        photoToggle.setImageResource(if (Preferences.isPhotosEnabled()) { R.drawable.toggle_on } else { R.drawable.toggle_off })
    }

    private fun toggleVideo() {
        Preferences.setVideoEnabled(!Preferences.isVideoEnabled())
        videoToggle.setImageResource(if (Preferences.isVideoEnabled()) { R.drawable.toggle_on } else { R.drawable.toggle_off })
    }

    private fun contactSupport() {
        // The page opens as a fragment added on top of this one, with the remaining arguments
        // passed to WebFragment as given.
        var webFragment = WebFragment.newInstance("https://support.example/pages/help", true, "Contact Support")
        // This is a safe cast: if the host is not MainActivity, or the fragment is detached and
        // activity is null, the tap does nothing.
        val mainActivity = activity as? MainActivity
        if (mainActivity != null) {
            mainActivity.addFragment(webFragment, "additionalDrive")
        }
    }

    private fun advancedWasClicked() {
        val mainActivity = activity as? MainActivity
        if (mainActivity != null) {
            mainActivity.addFragment(AdvancedSettingsFragment(), "advanced_fragment")
        }
    }

    /**
     * Returns a new listener on each call, so the text button and the arrow share behaviour but
     * not an instance.
     */
    private fun emailLogToSupport() : View.OnClickListener {
        return object :View.OnClickListener {
            override fun onClick(view: View?) {
                try {
                    val aEmailList = arrayOf("help@support.example") // Here email list can have multiple email adresses
                    val intent = Intent(android.content.Intent.ACTION_SEND)
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList)
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.help_email_subject))
                    intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.help_email_message))
                    intent.type = "text/plain"
                    val logFilesCompressed = PKLogger.getInstance().getLogFilesCompressed()
                    // A missing context or a missing log archive is turned into an exception. Both
                    // cases then reach the catch block and show the same error alert as any other
                    // failure.
                    val context = context ?: throw NullPointerException()
                    val logZipFile = logFilesCompressed ?: throw NullPointerException()
                    // The authority must match a FileProvider declared in the app manifest, and
                    // the file must lie under a path that provider exposes. Otherwise
                    // getUriForFile throws IllegalArgumentException, which is caught below.
                    val uri = FileProvider.getUriForFile(context, "com.seltemex.petphotosaver.provider", logZipFile);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    // If no app can handle ACTION_SEND, startActivity throws
                    // ActivityNotFoundException, which also ends in the alert.
                    startActivity(intent)
                } catch (error: Exception) {
                    error.printStackTrace()
                    showSimpleAlert(getString(R.string.common_error), getString(R.string.help_email_logs_error))
                }
            }
        }
    }

}
