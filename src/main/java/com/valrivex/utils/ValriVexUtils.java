/*
 * Static helpers shared across the app: input checks for usernames and emails, dp-to-pixel
 * conversion, bitmap decoding and saving as JPEG, JSON-to-Bundle conversion, date and "time ago"
 * formatting, and turning post text into HTML links rendered as a Spannable. Post text marks
 * hashtags and mentions as space-separated words; a '|' splits a word into the shown part and an
 * id, and '~' in the shown part stands for a space. linkify and linkifyAll both build an HTML
 * string word by word and pass it through htmlToSpannable, which swaps every URLSpan for one drawn
 * without underline. There is no shared mutable state apart from the PackageManager read once when
 * the class loads.
 */
package com.valrivex.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.Patterns;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.github.marlonlom.utilities.timeago.TimeAgoMessages;
import com.valrivex.core.ApplicationBase;
import com.valrivex.api.CrashReporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ValriVexUtils {

    /**
     * The lookahead counts 6 to 20 letters or digits, each optionally followed by one '-' or '_'.
     * The main part requires alphanumeric runs joined by single separators. So "john_doe" passes,
     * while "_john", "john_" and "ab--cdef" fail.
     */
    public final static Pattern usernamePattern = Pattern.compile("^(?=([A-Za-z0-9][-_]?){6,20}$)[A-Za-z0-9]+(?:[-_][A-Za-z0-9]+)*$");
    /**
     * Same shape as usernamePattern, but whitespace may also act as a separator, and the lookahead
     * allows 4 to 25 units.
     */
    private final static Pattern displayNamePattern = Pattern.compile("^(?=([A-Za-z0-9\\s][-_]?){4,25}$)[A-Za-z0-9]+(?:[-_\\s][A-Za-z0-9]+)*$");

    /**
     * Read once when the class is first loaded, so ApplicationBase.getInstance() must already
     * return the running application by then.
     */
    static PackageManager packageManager = ApplicationBase.getInstance().getPackageManager();

    /**
     * Takes a package name. It returns the enabled flag from the installed package's
     * ApplicationInfo, and false when no such package is installed.
     */
    public static boolean isPackageEnabled(String uri) {

        boolean enabled = false;
        try {
            ApplicationInfo ai = packageManager.getApplicationInfo(uri, 0);
            enabled = ai.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return enabled;
    }

    public static boolean isValidEmail(String string) {
        // Null and empty input are rejected before matching, so the platform email pattern never
        // sees them.
        if (string == null || string.isEmpty()) return false;

        return android.util.Patterns.EMAIL_ADDRESS.matcher(string).matches();
    }

    public static boolean isValidUsername(String string) {
        if (string == null || string.isEmpty()) return false;
        Matcher matcher = usernamePattern.matcher(string);
        return matcher.matches();
    }

    /**
     * Multiplies by the display density and adds 0.5 before truncating, which rounds to the
     * nearest pixel; 10dp at density 2.75 gives 27.5 + 0.5 = 28.
     */
    public static int dpToPx(final Context context, final float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Returns null when decoding fails. That covers undecodable data, for which BitmapFactory
     * yields null, and any exception, including a null array, which the empty catch swallows.
     */
    public static Bitmap decodeBitmap(final byte[] bytes) {

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inDither = false;
            opt.inPurgeable = true;
            opt.inInputShareable = true;
            // A 32 KB scratch buffer for the decoder, allocated fresh on each call.
            opt.inTempStorage = new byte[32768];
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opt);
        } catch (Exception ex) {
        }

        return bitmap;
    }

    /**
     * Json object to bundle
     */
    public static Bundle toBundle(final JSONObject object) throws JSONException {
        Bundle bundle = new Bundle();

        Iterator<String> iter = object.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            String value = object.getString(key);

            bundle.putString(key, value);
        }

        return bundle;
    }

    /**
     * Time formatter
     */
    public static String formatTimePrefix(int seconds) {
        String strSeconds = String.valueOf(seconds);
        if (strSeconds.length() == 1) {
            strSeconds = "0" + strSeconds;
        }
        return "0:" + strSeconds;
    }

    /**
     * Produces plain text, not links. Hashtag and mention words keep only the part before '|',
     * with '~' turned into spaces. Other words get tel: and URL anchors, but the result is passed
     * through Html.fromHtml and only toString() is returned. Markup is therefore dropped while its
     * visible text and decoded entities remain, and each word ends with a trailing space.
     */
    public static String linkify(String myString) {
        String[] eachword = myString.split(" ");
        String newString = "";
        for (int count = 0; count < eachword.length; count++) {
            if (eachword[count].startsWith("#") ||
                    eachword[count].startsWith("@")) {

                if (eachword[count].startsWith("#")) {
                    int fromIndex = eachword[count].indexOf('|');
                    if (fromIndex == -1) fromIndex = eachword[count].length();
                    newString = newString + eachword[count].substring(0, fromIndex).replace('~', ' ') + " ";
                } else {


                    int fromIndex = eachword[count].indexOf('|');
                    if (fromIndex == -1) fromIndex = eachword[count].length();
                    String name = eachword[count].substring(0, fromIndex).replace('~', ' ');
                    newString = newString + name + " ";
                }
            } else {

                String tempString = eachword[count];

                // Any run of nine or more digits is wrapped as a tel: link before URL matching
                // runs on the same word.
                tempString = tempString.replaceAll("\\d{9,}", "<a href=\"tel:$0\">$0</a>");

                Matcher matcher = Patterns.WEB_URL.matcher(tempString);
                while (matcher.find()) {

                    if (!(matcher.group().startsWith("http"))) {
                        tempString = tempString.replace(
                                matcher.group(),
                                "<a href=\"http://" + matcher.group() + "\">"
                                        + matcher.group() + "</a>");

                    } else {

                        tempString = tempString.replace(
                                matcher.group(),
                                "<a href=\"" + matcher.group() + "\">"
                                        + matcher.group() + "</a>");
                    }
                }

                newString = newString + tempString + " ";
            }
        }
        Spannable spanText = ValriVexUtils.htmlToSpannable(newString);
        return spanText.toString();
    }

    /**
     * JSON
     */
    public static JSONObject toJsonObject(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        return obj;
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, so callers get Java
     * null in either case rather than optString's empty-string default.
     */
    public static String optStringOrNull(final JSONObject json, final String key) {
        if (json.isNull(key)) {
            return null;
        } else {
            try {
                return json.optString(key);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /**
     * Date formatter
     */
    public static String formatDate(final String date) {

        String formattedDate = null;
        if (date != null) {

            // Accepts the "/Date(millis+offset)/" form: with "/Date(1500000000000+0100)/" the
            // digits 1500000000000 are kept, the offset (also one with '-') is dropped, and the
            // date is printed in the device's default time zone.
            String modified = date.replaceAll("^/Date\\(", "");
            int position = modified.indexOf('+');
            // A '-' after the first character starts an offset; one before it is the millis' sign.
            if (position == -1) position = modified.indexOf('-', 1);
            if (position == -1) position = modified.indexOf(')');
            String millisecondsStr = modified.substring(0, position);
            // Parsing through Double accepts a decimal or exponent form and truncates the
            // fraction; a string with no '+', inner '-' or ')' leaves position at -1, so substring
            // throws.
            long milliseconds = Double.valueOf(millisecondsStr).longValue();
            // Pattern uses the default locale and time zone; only the calendar day is kept.
            formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(milliseconds));
        }

        return formattedDate;
    }

    /**
     * Save image
     */
    public static void saveScaledJpeg(final Bitmap bitmap, final String path) {
        try {

            File inFile = new File(path);
            if (inFile.exists()) {
                inFile.delete();
            }

            inFile = new File(path);
            OutputStream out = new FileOutputStream(inFile);

            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, 640,
                    280, false);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveSquareThumbnail(final Bitmap bitmap, final String path) {
        try {

            File inFile = new File(path);
            if (inFile.exists()) {
                inFile.delete();
            }

            inFile = new File(path);
            OutputStream out = new FileOutputStream(inFile);

            // The shorter side sets the crop size. For 1280x960 the centre 960x960 square is
            // extracted and then scaled to 640x640; smaller inputs are scaled up to 640x640 the
            // same way.
            int dimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, dimension, dimension);
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(thumbnail, 640, 640, false);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like saveSquareThumbnail, but the cropped square is only resized when the longer original
     * side exceeds 640.
     */
    public static void saveThumbnail(final Bitmap bitmap, final String path) {
        try {

            File inFile = new File(path);
            if (inFile.exists()) {
                inFile.delete();
            }

            inFile = new File(path);
            OutputStream out = new FileOutputStream(inFile);

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int max = Math.max(width, height);
            int min = Math.min(width, height);

            Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, min, min);
            Bitmap scaledBitmap = thumbnail;

            // The test uses the longer side, not the crop size. A 600x400 bitmap keeps its 400x400
            // crop, while 800x500 has its 500x500 crop scaled to 640x640.
            if (max > 640) {
                scaledBitmap = Bitmap.createScaledBitmap(thumbnail, 640, 640, false);
            }

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read bytes from file
     */
    public static byte[] readFileBytes(final File file) {
        // The buffer is sized from File.length() cast to int and filled by one read call. On a
        // missing file or I/O error the stack trace is printed and the array is returned as
        // allocated, so the caller still gets a byte array.
        int length = (int) file.length();
        byte[] bytes = new byte[length];
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                    new FileInputStream(file));
            bufferedInputStream.read(bytes, 0, bytes.length);
            bufferedInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    public static String getFileExtension(final File file) {
        String filename = file.getName();
        // A dot at index 0 means a hidden file name, not an extension. So "photo.jpg" gives "jpg",
        // "a.tar.gz" gives "gz", while ".profile" and "README" give "" and "name." gives "".
        if (filename.lastIndexOf(".") != -1 && filename.lastIndexOf(".") != 0)
            return filename.substring(filename.lastIndexOf(".") + 1);
        return "";
    }

    /**
     * TimeAgo
     */
    public static String timeAgo(final String dateCreated) {
        String timeMessage = null;

        // Expects a 12-hour clock with an AM/PM marker, read as UTC in English.
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // If parsing fails, produced stays at the current time, so the result becomes "0 second
        // ago".
        Date produced = new Date();
        try {
            produced = sdf.parse(dateCreated);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        //Post production timestamp, milliseconds
        long postMillis = produced.getTime();

        //Current system timestamp, milliseconds
        long nowMillis = System.currentTimeMillis();

        //Difference between timestamps, seconds
        long duration = (long) ((nowMillis - postMillis) / 1000);

        // Each bucket divides by its unit and truncates, and the plural "s" is added only when the
        // count exceeds 1. For example 7200 seconds gives "2 hours ago", 90 gives "1 minute ago",
        // 0 gives "0 second ago", and a future time also gives "0 second ago". Anything of a week
        // or more is counted in weeks.
        if (duration < 0) {
            timeMessage = "0 second";
        } else if (duration < 60) {
            timeMessage = String.valueOf(duration) + " second";
            if (duration > 1) {
                timeMessage += "s";
            }
        } else if (duration < 3600) {
            timeMessage = String.valueOf((long) duration / 60) + " minute";
            if (duration / 60 > 1) {
                timeMessage += "s";
            }
        } else if (duration < 86400) {
            timeMessage = String.valueOf((long) duration / 3600) + " hour";
            if (duration / 3600 > 1) {
                timeMessage += "s";
            }
        } else if (duration < 604800) {
            timeMessage = String.valueOf((long) duration / 86400) + " day";
            if (duration / 86400 > 1) {
                timeMessage += "s";
            }
        } else {
            timeMessage = String.valueOf((long) duration / 604800) + " week";
            if (duration / 604800 > 1) {
                timeMessage += "s";
            }
        }

        return timeMessage + " ago";
    }

    /**
     * Parses a 24-hour UTC timestamp and hands its millis to the TimeAgo library with English
     * messages. An unparsable input leaves dateMillis at 0, which is the epoch. Any other
     * exception makes the method return "".
     */
    public static String relativeTimeString(final String inTime) {

        try {

            Locale loc = Locale.forLanguageTag("en");
            TimeAgoMessages.Builder options = new TimeAgoMessages.Builder();
            options.withLocale(loc);

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            format.setTimeZone(TimeZone.getDefault());

            long dateMillis = 0;

            try {
                Date inDate = sdf.parse(inTime);
                String dateTime = format.format(inDate);
                dateMillis = inDate.getTime();

            } catch (ParseException e) {
                e.printStackTrace();
            }

            CharSequence relative = TimeAgo.using(dateMillis, options.build());
            String relativeString = relative.toString();

            String split[] = relativeString.split(" ");
            // The relative string is split on spaces. If the second or third word is "years", or
            // the first word is "almost", the library's wording is replaced by "over a year ago";
            // for example "almost 2 years ago" matches on its first word.
            if (split.length > 1 && (split[1].equalsIgnoreCase("years") ||
                    (split.length >= 3 && (split[2].equalsIgnoreCase("years") ||
                            split[0].equalsIgnoreCase("almost"))))) {
                return "over a year ago";
            }

            return relativeString;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return "";
    }

    /**
     * HTML -> Spannable
     */
    public static Spannable htmlToSpannable(final String html) {

        // The cast relies on Html.fromHtml returning a Spannable object.
        Spannable spanned = (Spannable) Html.fromHtml(html);

        // find all urls
        URLSpan[] spans1 = spanned.getSpans(0, spanned.length(), URLSpan.class);

        // replace each url span with one that is drawn without underline
        for (URLSpan urlSpan : spans1) {
            // Start and end are read before the span is removed, because a removed span no longer
            // reports its range.
            final int start = spanned.getSpanStart(urlSpan);
            final int end = spanned.getSpanEnd(urlSpan);
            spanned.removeSpan(urlSpan);
            // The replacement keeps the original URL and range, so clicks behave as before and
            // only the drawing changes.
            spanned.setSpan(new NoUnderlineUrlSpan(urlSpan.getURL()), start, end, 0);
        }

        return spanned;
    }

    /**
     * Builds link HTML for display. For a hashtag, the whole word, id included, is URL-encoded
     * into a PostsFragment link, and its part before '|' is shown. For a mention with an id, the
     * id goes into a ProfileFragment link and the name is shown. Other words get web and phone
     * links. User text is HTML-escaped in every branch before it is rendered.
     */
    public static Spannable linkifyAll(String inputString) {

        String newString = "";
        try {
            String[] eachword = inputString.split(" ");
            for (int count = 0; count < eachword.length; count++) {
                if (eachword[count].startsWith("#")) {
                    int fromIndex = eachword[count].indexOf('|');
                    String length = eachword[count];
                    int len = length.length();
                    if (fromIndex == -1) fromIndex = len;
                    URLEncoder.encode(eachword[count].substring(0, fromIndex) + eachword[count].substring(Math.min(fromIndex + 1, len), len));
                    newString = newString + "<a href=\"com.valrivex://PostsFragment-activity?id=" + URLEncoder.encode(eachword[count])
                            + "\">" + TextUtils.htmlEncode(eachword[count].substring(0, fromIndex)) + "</a> ";
                } else if (eachword[count].startsWith("@") && eachword[count].indexOf('|') != -1) {
                    int fromIndex = eachword[count].indexOf('|');
                    String length = eachword[count];
                    int len = length.length();
                    // A mention word is split at '|': the part after it is the profile id and the
                    // part before it, with '~' read as a space, is the shown name. A mention
                    // without an id is shown as a plain word.
                    String username = eachword[count].substring(fromIndex + 1, len);
                    String name = eachword[count].substring(0, fromIndex).replace('~', ' ');
                    newString = newString + "<a href=\"com.valrivex://ProfileFragment-activity?id=" + TextUtils.htmlEncode(username)
                            + "\">" + TextUtils.htmlEncode(name) + "</a> ";
                } else {

                    Matcher matcher = Patterns.WEB_URL.matcher(eachword[count]);
                    StringBuilder builder = new StringBuilder();
                    int last = 0;
                    boolean urlFound = false;
                    while (matcher.find()) {

                        // Text between URL matches is escaped, and so is the tail appended after
                        // the loop, so no raw user text reaches Html.fromHtml.
                        builder.append(TextUtils.htmlEncode(eachword[count].substring(last, matcher.start())));

                        String href;
                        if (!(matcher.group().startsWith("http"))) {
                            href = "http://" + matcher.group();
                        } else {
                            href = matcher.group();
                        }

                        // A URL the matcher accepts but java.net.URL rejects throws here. The
                        // outer catch then logs it and renders only the words built so far.
                        URL url = new URL(href);
                        String host = url.getHost();

                        // The link shows only the host, so "example.com/a/b" is displayed as
                        // "example.com".
                        builder.append("<a href=\"").append(TextUtils.htmlEncode(href)).append("\">")
                                .append(TextUtils.htmlEncode(host)).append("</a>");

                        last = matcher.end();
                        urlFound = true;
                    }
                    builder.append(TextUtils.htmlEncode(eachword[count].substring(last)));
                    String tempword = builder.toString();

                    // words without a url get long digit runs linked as phone numbers
                    if (!urlFound) {
                        // The word is escaped before digit matching. The inserted anchor is
                        // therefore the only markup, and "tel:" links are applied only to words
                        // where no URL was found.
                        tempword = TextUtils.htmlEncode(eachword[count]).replaceAll("\\d{9,}", "<a href=\"tel:$0\">$0</a>");
                    }

                    newString = newString + tempword + " ";
                }
            }
        } catch (Exception ex) {

            CrashReporter.logException(ex);
        }

        Spannable spanText = ValriVexUtils.htmlToSpannable(newString);

        return spanText;

    }

    /**
     * Keeps each hashtag only up to its '|' and passes every other word through unchanged. Each
     * word is followed by one space, so the result ends with a trailing space. On an exception the
     * words collected so far are returned.
     */
    public static String stripHashtagIds(String inputString) {

        String newString = "";
        try {
            String[] eachword = inputString.split(" ");
            for (int count = 0; count < eachword.length; count++) {
                if (eachword[count].startsWith("#")) {
                    int fromIndex = eachword[count].indexOf('|');
                    String length = eachword[count];
                    int len = length.length();
                    if (fromIndex == -1) fromIndex = len;
                    URLEncoder.encode(eachword[count].substring(0, fromIndex) + eachword[count].substring(Math.min(fromIndex + 1, len), len));
                    newString = newString + eachword[count].substring(0, fromIndex) + " ";
                } else {
                    newString = newString + eachword[count] + " ";
                }
            }
        } catch (Exception ex) {

            CrashReporter.logException(ex);
        }

        return newString;

    }

    /**
     * Always uses UTF-8. If the charset is reported unsupported, the error is logged and rethrown
     * unchecked, so callers never receive null.
     */
    public static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.wtf("", "UTF-8 should always be supported", e);
            throw new RuntimeException("URLEncoder.encode() failed for " + s);
        }
    }

    /**
     * Returns null when the string is not a valid JSON object; otherwise every key is mapped as in
     * toBundle.
     */
    public static Bundle parseJsonToBundle(final String jsonString) {
        Bundle bundle = null;
        try {
            JSONObject object = ValriVexUtils.toJsonObject(jsonString);
            bundle = ValriVexUtils.toBundle(object);
        } catch (JSONException ex) {
        }
        return bundle;
    }

    /**
     * Keeps URLSpan's click handling and the drawing from super.updateDrawState, then turns the
     * underline off afterwards so the super call cannot turn it back on.
     */
    private static class NoUnderlineUrlSpan extends URLSpan {
        public NoUnderlineUrlSpan(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }
}
