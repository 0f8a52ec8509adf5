/*
 * Text field that turns @mentions and #hashtags into tokens, suggesting matches as the user types.
 * SearchTextWatcher watches every edit: it records where the change began, checks whether the
 * cursor sits inside a mention, switches the tokenizer's spacesAllowed, and attaches a
 * SearchAdapter or detaches it. When the adapter reports no match, onNoMatch deletes the character
 * at the recorded change start, unhooking the watcher during the deletion so it does not run
 * again. Chosen SocialTags are drawn as prefixed chips, and onMeasure can cap the height.
 */
package com.valrivex.utils.socialTokenizeTextView;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.valrivex.R;

import java.util.Vector;

public class SocialContactsCompletionView extends TokenCompletionTextView implements SearchAdapter.SearchAdapterListener {


    /**
     * True when the last edit inserted nothing; onNoMatch then leaves the text alone.
     */
    boolean deleting;
    SearchAdapter searchAdapter;
    SearchTextWatcher textWatcher;
    private final Vector<SocialTag> tagList = new Vector<>();
    /**
     * Written in beforeTextChanged and read in onNoMatch, so both sides hold lock.
     */
    private int changeStart = 0;
    private final Object lock = new Object();

    /**
     * 0 turns the cap off; a positive value is the pixel limit applied by onMeasure.
     */
    public int maxWidth = 0;

    public SocialContactsCompletionView(Context context) {
        super(context);
    }

    public SocialContactsCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    public SocialContactsCompletionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView();
    }

    private String extractToken(CharSequence text, int cursor) {
        int currentTokenStart = tokenizer.findTokenStart(text, cursor);
        int currentTokenEnd = tokenizer.findTokenEnd(text, cursor);
        return text.subSequence(currentTokenStart, currentTokenEnd).toString();
    }

    private void setupView() {
        // Suggestions start once two characters are typed.
        setTokenizer(new TagTokenizer());
        textWatcher = new SearchTextWatcher();
        addTextChangedListener(textWatcher);
        setThreshold(2);
        // Selecting a suggestion turns spacesAllowed off, so token ends are found at the next
        // space again.
        setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TagTokenizer) tokenizer).spacesAllowed = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Walks backward from cursor and returns true at an '@' or '#' that starts the text or follows
     * a space; a space met first ends the walk with false unless spacesAllowed is set. Empty text
     * gives a cursor of -1, so the loop never runs.
     */
    private boolean isInsideMention(CharSequence text, int cursor) {
        int kc = cursor;
        while (kc >= 0) {
            final char codePoint = text.charAt(kc);
            if (codePoint == '@' || codePoint == '#') {
                if (kc == 0 || text.charAt(kc - 1) == ' ')
                    return true;
            } else if (codePoint == ' ' && !((TagTokenizer) tokenizer).spacesAllowed)
                return false;
            --kc;
        }
        return false;
    }

    @Override
    protected int findTokenStart(Editable text, int start, int end) {
        int previousCursorPosition = start;
        if (text.toString().contains("@") || text.toString().contains("#")) {
            int atPosition = text.toString().lastIndexOf("@");
            int hashPosition = text.toString().lastIndexOf("#");
            if (atPosition > hashPosition)
                previousCursorPosition = atPosition;
            else
                previousCursorPosition = hashPosition;
        }
        return previousCursorPosition;
    }

    /**
     * Runs only for insertions whose query starts with '@' or equals "# "; the single character at
     * changeStart is removed and the cursor put back there.
     */
    @Override
    public void onNoMatch(CharSequence sequence) {
        if (!deleting)
            if (sequence != null && (sequence.toString().startsWith("@") || sequence.toString().equals("# "))) {

                removeTextChangedListener(textWatcher);

                synchronized (lock) {
                    try {
                        // Failures here, such as an out-of-range delete, are caught and ignored so
                        // the watcher is still re-attached below.
                        getText().delete(changeStart, changeStart + 1);
                        setSelection(changeStart);
                    } catch (Exception e) {
                    }
                }
                if (sequence.toString().startsWith("@"))
                    Toast.makeText(getContext(), "Please choose from the list", Toast.LENGTH_SHORT).show();
                addTextChangedListener(textWatcher);
            }
    }

    @Override
    protected View getViewForObject(Object object) {
        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView view;
        String sourceText;
        // Objects other than SocialTag are shown with their toString text.
        if (!(object instanceof SocialTag)) {
            view = (TextView) l.inflate(R.layout.social_tokenize_textview, (ViewGroup) getParent(), false);
            sourceText = object.toString();
        } else {
            SocialTag p = (SocialTag) object;
            String pre = "";
            if (p.type == SocialTag.TAG_TYPE_USER) pre = "@";
            else pre = "#";
            view = (TextView) l.inflate(R.layout.social_tokenize_textview, (ViewGroup) getParent(), false);
            sourceText = pre + p.displayName;
        }
        view.setText(sourceText);
        return view;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Caps the measured height at maxWidth
        if (maxWidth > 0) {
            int actual_width = MeasureSpec.getSize(heightMeasureSpec);
            int mode = MeasureSpec.getMode(heightMeasureSpec);
            int spec;
            // AT_MOST and EXACTLY keep their mode but are clamped, so maxWidth 300 with EXACTLY
            // 500 becomes EXACTLY 300; UNSPECIFIED becomes AT_MOST maxWidth.
            switch (mode) {
                case MeasureSpec.AT_MOST:
                    spec = MeasureSpec.makeMeasureSpec(Math.min(actual_width, maxWidth), MeasureSpec.AT_MOST);
                    break;
                case MeasureSpec.EXACTLY:
                    spec = MeasureSpec.makeMeasureSpec(Math.min(actual_width, maxWidth), MeasureSpec.EXACTLY);
                    break;
                case MeasureSpec.UNSPECIFIED:
                    spec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST);
                    break;
                default:
                    spec = heightMeasureSpec;
                    break;
            }
            heightMeasureSpec = spec;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            synchronized (lock) {
                changeStart = start;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Counts only the characters inserted, so a replacement that adds text does not count
            // as deleting.
            deleting = count == 0;


            // Clamped so charAt stays in range when the change ends at the text's end.
            int previousCursorPosition = start + count;
            if (previousCursorPosition >= s.length())
                previousCursorPosition = s.length() - 1;
            if (isInsideMention(s, previousCursorPosition)) {
                ((TagTokenizer) tokenizer).spacesAllowed = true;
                String token = extractToken(s, previousCursorPosition);
                // The adapter is built lazily, once the token is non-empty and the text is longer
                // than four characters, then kept; leaving the mention drops it, so the next
                // mention starts with empty caches.
                if (searchAdapter == null && token.length() > 0 && s.length() > 4)
                    searchAdapter = new SearchAdapter(getContext(), R.layout.search_adapter, SocialContactsCompletionView.this);
            } else
                searchAdapter = null;
            // Called on every change; a null adapter removes the suggestions.
            setAdapter(searchAdapter);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
