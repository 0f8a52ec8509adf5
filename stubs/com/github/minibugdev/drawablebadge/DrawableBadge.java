// Stand-in for DrawableBadge (JitPack only, not served here): draws a drawable resource with a
// filled circle carrying a counter ("max+" above the maximum) in the top right corner.
package com.github.minibugdev.drawablebadge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class DrawableBadge {
    private final Builder b;

    private DrawableBadge(Builder builder) {
        b = builder;
    }

    public Drawable get(int counter) {
        Resources res = b.context.getResources();
        Drawable icon = b.context.getDrawable(b.drawableResId);
        int w = Math.max(1, icon.getIntrinsicWidth()), h = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, w, h);
        icon.draw(canvas);
        float r = Math.min(res.getDimensionPixelSize(b.badgeSize), Math.min(w, h)) / 2f;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(b.context.getColor(b.badgeColor));
        canvas.drawCircle(w - r, r, r, paint);
        if (b.showBorder) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(r / 8);
            paint.setColor(0xFFFFFFFF);
            canvas.drawCircle(w - r, r, r, paint);
            paint.setStyle(Paint.Style.FILL);
        }
        String text = counter > b.maximumCounter ? b.maximumCounter + "+" : String.valueOf(counter);
        paint.setColor(b.context.getColor(b.textColor));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(r * (text.length() > 2 ? 0.8f : 1.1f));
        canvas.drawText(text, w - r, r - (paint.ascent() + paint.descent()) / 2, paint);
        return new BitmapDrawable(res, bitmap);
    }

    public static final class Builder {
        final Context context;
        int drawableResId, badgeColor, badgeSize, textColor, maximumCounter = 99;
        boolean showBorder;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder drawableResId(int id) { drawableResId = id; return this; }
        public Builder badgeColor(int colorResId) { badgeColor = colorResId; return this; }
        public Builder badgeSize(int dimenResId) { badgeSize = dimenResId; return this; }
        /**
         * The position argument is ignored, and the badge is always drawn at the top right,
         * whereas the library places it at the corner or centre asked for.
         */
        public Builder badgePosition(BadgePosition position) { return this; } // TOP_RIGHT, the only one
        public Builder showBorder(boolean show) { showBorder = show; return this; }
        public Builder textColor(int colorResId) { textColor = colorResId; return this; }
        public Builder maximumCounter(int max) { maximumCounter = max; return this; }

        public DrawableBadge build() {
            return new DrawableBadge(this);
        }
    }
}
