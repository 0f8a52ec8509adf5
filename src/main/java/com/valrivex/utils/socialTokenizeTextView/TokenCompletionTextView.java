package com.valrivex.utils.socialTokenizeTextView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A text field whose completions become tokens: a suggestion chosen from the list, or an object
 * given to addTag, replaces the text being completed with the object's text (its toString, as the
 * server takes it) drawn as the view that getViewForObject makes for it. A token is deleted as a
 * whole. getFinalString gives the text with the tokens' own text, getDisplayString the text as
 * shown. Subclasses say where the text being completed starts by findTokenStart.
 */
public abstract class TokenCompletionTextView extends MultiAutoCompleteTextView {

    protected Tokenizer tokenizer;
    private Object selectedObject;
    private final List<TokenSpan> brokenTokens = new ArrayList<>();

    private static class TokenSpan extends ImageSpan {
        final CharSequence display;

        TokenSpan(BitmapDrawable drawable, CharSequence display) {
            super(drawable, ImageSpan.ALIGN_BOTTOM);
            this.display = display;
        }
    }

    public TokenCompletionTextView(Context context) {
        super(context);
        watchTokens();
    }

    public TokenCompletionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        watchTokens();
    }

    public TokenCompletionTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        watchTokens();
    }

    /** The view that shows object as a token. */
    protected abstract View getViewForObject(Object object);

    /**
     * Where the text being completed starts, given start, the tokenizer's start, and end, the
     * cursor.
     */
    protected int findTokenStart(Editable text, int start, int end) {
        return start;
    }

    @Override
    public void setTokenizer(Tokenizer tokenizer) {
        super.setTokenizer(tokenizer);
        this.tokenizer = tokenizer;
    }

    private int completionStart(int end) {
        Editable text = getText();
        return Math.max(0, Math.min(end, findTokenStart(text, tokenizer.findTokenStart(text, end), end)));
    }

    @Override
    public boolean enoughToFilter() {
        int end = getSelectionEnd();
        if (tokenizer == null || end < 0) return false;
        int start = completionStart(end);
        return end - start >= getThreshold() && getText().getSpans(start, end, TokenSpan.class).length == 0;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (enoughToFilter()) {
            int end = getSelectionEnd();
            performFiltering(text, completionStart(end), end, keyCode);
        } else {
            dismissDropDown();
        }
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        selectedObject = selectedItem;
        return super.convertSelectionToString(selectedItem);
    }

    @Override
    protected void replaceText(CharSequence text) {
        clearComposingText();
        int end = getSelectionEnd();
        if (tokenizer == null || end < 0) return;
        getText().replace(completionStart(end), end, token(selectedObject, text));
    }

    public void addTag(Object tag) {
        Editable text = getText();
        if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') text.append(' ');
        text.append(token(tag, tag.toString()));
        setSelection(text.length());
    }

    public String getFinalString() {
        return getText().toString();
    }

    public String getDisplayString() {
        SpannableStringBuilder text = new SpannableStringBuilder(getText());
        for (TokenSpan span : text.getSpans(0, text.length(), TokenSpan.class))
            text.replace(text.getSpanStart(span), text.getSpanEnd(span), span.display);
        return text.toString();
    }

    /** text, ended by the tokenizer, with its text drawn as object's view. */
    private CharSequence token(Object object, CharSequence text) {
        View view = getViewForObject(object);
        int maxWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        view.measure(maxWidth > 0 ? MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST) : MeasureSpec.UNSPECIFIED,
                MeasureSpec.UNSPECIFIED);
        int w = Math.max(1, view.getMeasuredWidth()), h = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setBounds(0, 0, w, h);
        CharSequence display = view instanceof TextView ? ((TextView) view).getText() : text;
        SpannableStringBuilder token = new SpannableStringBuilder(tokenizer != null ? tokenizer.terminateToken(text) : text + " ");
        token.setSpan(new TokenSpan(drawable, display), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return token;
    }

    /** An edit that removes part of a token removes the rest of it too. */
    private void watchTokens() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (count > 0 && s instanceof Spanned) {
                    Spanned spanned = (Spanned) s;
                    for (TokenSpan span : spanned.getSpans(start, start + count, TokenSpan.class))
                        if (spanned.getSpanStart(span) < start + count && spanned.getSpanEnd(span) > start)
                            brokenTokens.add(span);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                List<TokenSpan> broken = new ArrayList<>(brokenTokens);
                brokenTokens.clear();
                for (TokenSpan span : broken) {
                    int start = s.getSpanStart(span), end = s.getSpanEnd(span);
                    s.removeSpan(span);
                    if (start >= 0 && end > start) s.delete(start, end);
                }
            }
        });
    }
}
