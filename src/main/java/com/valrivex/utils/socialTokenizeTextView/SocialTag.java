/*
 * Holds one search result as a suggestion row and as a chosen token, with the encodings used to
 * write it into text.
 */
package com.valrivex.utils.socialTokenizeTextView;

import android.graphics.Bitmap;

public class SocialTag {

    /**
     * Any other type value is treated as a hashtag by every method here.
     */
    public static final int TAG_TYPE_USER = 1;
    public Bitmap avatar;
    public String displayName, resultId;
    String uniqueName;
    public int gender;
    public int type;
    public String picturePath;
    boolean verified, starred;

    public SocialTag(int id,
                     Bitmap avatar,
                     String displayName,
                     String uniqueName,
                     String resultId,
                     String genderId,
                     int type,
                     String picturePath, boolean starred, boolean verified) {
        this.avatar = avatar;
        this.displayName = displayName;
        this.resultId = resultId;
        this.uniqueName = uniqueName;
        // A null genderId gives -1, which getView reads as a hashtag; empty gives 1, anything else
        // is parsed, and a non-numeric value throws NumberFormatException.
        if (genderId == null) {
            gender = -1;
        } else {
            if (genderId.isEmpty())
                // default to male
                gender = 1;
            else
                gender = Integer.parseInt(genderId);
        }
        this.type = type;
        this.picturePath = picturePath;
        this.starred = starred;
        this.verified = verified;
    }

    // Build text to fill in token
    public String buildTokenText() {
        String tokenValue = "";
        if (type == TAG_TYPE_USER) {
            tokenValue = "@" + displayName;
        } else {
            tokenValue = "#" + displayName;
        }
        return tokenValue;
    }

    public void setAvatar(Bitmap avatar) {

        this.avatar = avatar;
    }

    @Override
    public String toString() {
        // A user named "Jo Ann" with resultId 42 becomes "@Jo~Ann|42", so the encoded token
        // contains no spaces; a hashtag becomes "#" plus its name.
        if (type == TAG_TYPE_USER)
            return String.format("@%s|%s", displayName.replace(' ', '~'), resultId);
        else
            return String.format("#%s", displayName);
    }
}
