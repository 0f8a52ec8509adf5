// Stand-in for OtpView's OnOtpCompletionListener (JitPack only, not served here).
package com.mukesh;

public interface OnOtpCompletionListener {
    void onOtpCompleted(String otp);
}
