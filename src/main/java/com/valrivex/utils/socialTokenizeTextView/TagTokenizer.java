/*
 * Finds tokens for MultiAutoCompleteTextView: a token runs from the nearest '@' or '#' before the
 * cursor. The completion view switches spacesAllowed, which decides whether a token ends at the
 * next space or at the cursor.
 */
package com.valrivex.utils.socialTokenizeTextView;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.widget.MultiAutoCompleteTextView;

public class TagTokenizer implements MultiAutoCompleteTextView.Tokenizer {

    /**
     * Set by the completion view while the cursor is inside a mention, and cleared again when a
     * suggestion is selected.
     */
    boolean spacesAllowed = false;

    @Override
    public int findTokenStart(CharSequence charSequence, int i) {
        if(charSequence.length() < 1)
            return 0;

        // The scan starts before i, so the character at i is never checked; "hi @jo" with i 6
        // returns 3, and text with no opener returns i.
        int k = i - 1;

        // Navigate to token opener character
        while (k >=0 && charSequence.charAt(k) != '@' && charSequence.charAt(k) != '#')
            k--;

        if(k >= 0 && (charSequence.charAt(k) == '@' || charSequence.charAt(k) == '#'))
            return k;
        else
            return i;
    }

    @Override
    public int findTokenEnd(CharSequence charSequence, int i) {
        // With spaces allowed, the token ends at the cursor and spaces inside it are kept.
        if (spacesAllowed) return i;
        int len = charSequence.length();
        // Stops at the first space at or after i; "@jo smith" with i 1 gives 3, and no space gives
        // the text length.
        while (i < len) {
            if (charSequence.charAt(i) == ' ') return i;
            else i++;
        }
        return len;
    }

    @Override
    public CharSequence terminateToken(CharSequence charSequence) {
        int i = charSequence.length();

        while (i > 0 && charSequence.charAt(i - 1) == ' ') {
            i--;
        }

        // Spans are copied onto the spaced copy so styling on the token survives the added space.
        if (charSequence instanceof Spanned) {
            SpannableString sp = new SpannableString(charSequence + " ");
            TextUtils.copySpansFrom((Spanned) charSequence, 0, charSequence.length(),
                    Object.class, sp, 0);
            return sp;
        } else return charSequence + " ";
    }
}
