/*
 * Shows a dialog that asks for a code sent to the user's email, with the stored address partly
 * masked in the heading. The dialog's arguments are read once in onCreate, and the "from" value
 * chosen there decides how every later exit behaves. A completed code is passed to ServerApi on a
 * new thread, and the server's message is shown as a toast. When the status is 2, or when Skip is
 * pressed, the dialog either just closes (when opened from settings) or finishes the host activity
 * and hands the registration fields to AppHelper.onLoginSuccess. Resend asks ServerApi again and
 * only reports success.
 */
package com.valrivex

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.valrivex.api.ServerApi
import com.mukesh.OnOtpCompletionListener
import com.mukesh.OtpView
import org.json.JSONException

class EmailVerificationFragment : DialogFragment() {
    // Data members for logged in user data
    private var source: String? = ""
    private var name: String? = ""
    private var password: String? = ""
    private var gender: String? = ""

    private var photo: String? = ""

    @Throws(java.lang.Exception::class)
    private fun maskMiddle(t: String?, startPosition: Int, endPosition: Int, maskChar: Char): String {
        var startPosition = startPosition
        var endPosition = endPosition
        if (t == "" || t == null) return ""
        if (startPosition < 0) startPosition = 0
        if (endPosition > t.length) endPosition = t.length
        if (startPosition > endPosition) throw Exception("End index cannot be greater than start index")
        val maskLength = endPosition - startPosition
        // An empty range, such as an address with no "@" where the end is coerced to 0, returns
        // the text unchanged.
        if (maskLength == 0) return t
        val sbMaskString = StringBuilder(maskLength)
        for (i in 0 until maskLength) sbMaskString.append(maskChar)
        return t.substring(0, startPosition) + sbMaskString.toString() + t.substring(startPosition + maskLength)
    }

    /**
     * These getters return values filled from the arguments only when "from" is "register";
     * otherwise name, password, gender and photo keep their initial empty strings.
     */
    fun getSource(): String? {
        return source
    }

    fun getGender(): String? {
        return gender
    }

    fun getName(): String? {
        return name
    }

    fun getPassword(): String? {
        return password
    }

    fun getPhoto(): String? {
        return photo
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be created with an arguments bundle, or this throws.
        val b = arguments!!
        source = b.getString("from")
        if ("register".equals(source, ignoreCase = true)) {
            name = b.getString("name")
            b.getString("email")
            password = b.getString("password")
            gender = b.getString("gender")
            photo = b.getString("photo")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.email_verfication, container, false)
        // getDialog() is null when the fragment is shown as a plain view rather than a dialog, so
        // the window styling is skipped then.
        val currentDialog: Dialog? = getDialog()
        if (currentDialog != null && currentDialog.window != null) {
            currentDialog.window!!
                .setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // A window feature must be requested before the dialog's content is set, which is why
            // this happens while the view is being created.
            currentDialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        }
        val otpEdit: OtpView = view.findViewById(R.id.otp_view)
        val heading: TextView = view.findViewById(R.id.heading)
        val email: String = AppHelper.getEmail(activity)


        heading.setText(
            "Enter the verification code sent to " + maskMiddle(
                email,
                0,
                (email.indexOf("@"
                ) - 2).coerceAtLeast(0), '*'
            )
        )

        otpEdit.setOtpCompletionListener(object : OnOtpCompletionListener {
            override fun onOtpCompleted(otp: String) {
                // the code itself is not logged
                Log.d("onOtpCompleted=>", "OTP entered")

                val thread: Thread = object : Thread() {
                    override fun run() {
                        // Only the first element of the returned array is read.
                        val obj =
                            ServerApi.fetchArrayForActivity(activity, otp)
                                .getJSONObject(0)
                        try {
                            val statusString: Int = obj.getInt("Status")
                            Log.d("statusInt=>", statusString.toString() + "")
                            // The toast is posted back to the UI thread and shown for every parsed
                            // status, not only a successful one.
                            activity!!.runOnUiThread {
                                Toast.makeText(
                                    activity,
                                    obj.getString("Msg"),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            // Only status 2 marks the email as verified. Any other status leaves
                            // the dialog open so the user can try again.
                            if (statusString == 2) {
                                if ("settingsfragment".equals(source, ignoreCase = true)) {
                                    AppHelper.setEmailVerified(activity, true)
                                    dialog!!.dismiss()
                                } else {
                                    // Outside the settings flow, verification also ends the host
                                    // activity and completes the login with the fields read in
                                    // onCreate.
                                    AppHelper.setEmailVerified(activity, true)
                                    activity!!.finish()
                                    dialog!!.dismiss()
                                    // "name" alone would resolve to the thread's name here
                                    AppHelper.onLoginSuccess(
                                        activity, this@EmailVerificationFragment.name, email, password, gender,
                                        "", photo
                                    )
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                thread.start()
            }
        })
        val resendOtp: Button = view.findViewById(R.id.resendOtp)
        val skip: Button = view.findViewById(R.id.skip)
        // Skip follows the same two exits as a verified code, but without marking the email as
        // verified.
        skip.setOnClickListener(View.OnClickListener {
            if ("settingsfragment".equals(source, ignoreCase = true)) {
                dialog!!.dismiss()
            } else {
                activity!!.finish()
                dialog!!.dismiss()
                AppHelper.onLoginSuccess(
                    activity, name, email, password, gender,
                    "", photo
                )
            }
        })
        resendOtp.setOnClickListener(View.OnClickListener {
            val otpThread: Thread = object : Thread() {
                override fun run() {
                    val obj = ServerApi.fetchObjectForActivity(activity)
                    try {
                        // Nothing is shown when "Success" is false, and a missing key is only
                        // printed.
                        if (obj.getBoolean("Success")) {
                            activity!!.runOnUiThread {
                                Toast.makeText(
                                    activity,
                                    "OTP Sent Sucessfully",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
            otpThread.start()
        })
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCachedViews()
    }

    private var cachedViews: HashMap<Any, Any>? = null

    fun clearCachedViews() {
        if (cachedViews != null) {
            cachedViews!!.clear()
        }
    }
}
