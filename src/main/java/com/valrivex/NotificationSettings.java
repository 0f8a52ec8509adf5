/*
 * Parses a JSON settings object into twelve colored category slots and answers lookups on them and
 * on other keys read straight from the JSON. The constructor does all of the parsing, filling
 * categories (keyed by category id) and categoryNames (ids in slot order 1 to 12). The color, name
 * and type getters then read from that map. Notification types, record time and the other settings
 * are read from the JSON on each call.
 */
package com.valrivex;

import android.graphics.Color;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONObject;

public class NotificationSettings {
    /**
     * Kept so that later getters can read keys that were never parsed into categories.
     */
    public JSONObject settings;
    /**
     * If two slots carry the same id, the later slot replaces the earlier one here, while
     * categoryNames keeps both entries.
     */
    public Hashtable<String,Category> categories = new Hashtable<>();
    public Vector<String> categoryNames = new Vector<>();

    public NotificationSettings(JSONObject settings) {
        this.settings = settings;
        parseCategories(settings);
    }

    private void parseCategories(JSONObject settings) {
        parseCategory(settings,"Category1IdNameColor",1);
        parseCategory(settings,"Category2IdNameColor",2);
        parseCategory(settings,"Category3IdNameColor",3);
        parseCategory(settings,"Category4IdNameColor",4);
        parseCategory(settings,"Category5IdNameColor",5);
        parseCategory(settings,"Category6IdNameColor",6);
        parseCategory(settings,"Category7IdNameColor",7);
        parseCategory(settings,"Category8IdNameColor",8);
        parseCategory(settings,"Category9IdNameColor",9);
        parseCategory(settings, "Category10IdNameColor", 10);
        parseCategory(settings,"Category11IdNameColor",11);
        parseCategory(settings,"Category12IdNameColor",12);



    }

    // value format: "id|name|r,g,b"
    private void parseCategory(JSONObject settings, String key, int number) {
        // The ",|" suffix keeps the split from losing the color part. For example,
        // "7|Work|10,20,30" becomes "7|Work|10,20,30,|" and splits into ["7","Work","10,20,30,"],
        // because split drops trailing empty strings. colors is then ["10","20","30"], which gives
        // Color.rgb(10,20,30). Every one of the twelve keys must hold all three parts with numeric
        // channels, or the indexing or number parsing throws out of the constructor.
        String[] categoryArray = (settings.optString(key) + ",|").split("\\|");
        String[] colors = categoryArray[2].split(",");
        categoryNames.add(categoryArray[0]);
        // number is the slot position (1 to 12), not the id, which stays a string here.
        categories.put(categoryArray[0], new Category(categoryArray[0], categoryArray[1], Color.rgb(Integer.valueOf(colors[0]).intValue(), Integer.valueOf(colors[1]).intValue(), Integer.valueOf(colors[2]).intValue()), number));
    }

    public class Category{
        public String id;
        public String name;
        public int color;
        public int number;

        public Category(String id, String name, int color, int number) {
            this.id = id;
            this.name = name;
            this.color = color;
            this.number = number;
        }
    }

    /**
     * The value is "id|name" and only the part before the first "|" is parsed. For example,
     * "5|Comment" gives 5. A value with no "|" makes substring throw.
     */
    public int getNotificationTypeId(int id) {
        String notificationType = "NotificationType" + String.valueOf(id) + "IdName";
        String type = this.settings.optString(notificationType);
        return Integer.parseInt(type.substring(0, type.indexOf("|")));
    }

    public int getCategoryColor(String categoryId) {
        // Only ids parsed at construction are in the map; any other id gets null and the field
        // access throws. The same holds for the name and type getters.
        return categories.get(categoryId).color;
    }

    public Vector<String> getNotificationTypeNames() {
        Vector<String> types = new Vector<>();
        // Stops at the first index whose key is missing or JSON null, so types 1, 2 and 4 yield
        // only the first two. The name is the text after the first "|", or the whole value when
        // there is none, since indexOf then gives -1.
        for (int i = 1; ; i++) {
            String notificationType = "NotificationType" + String.valueOf(i) + "IdName";
            if (this.settings.isNull(notificationType)) {
                break;
            }
            String type = this.settings.optString(notificationType);
            types.add(type.substring(type.indexOf("|") + 1));
        }
        return types;
    }

    public int getRecordTime() {
        // optInt yields 0 when the key is absent or not a number.
        return this.settings.optInt("RecordTime");
    }

    public String getCategoryName(String categoryId) {
        return categories.get(categoryId).name;
    }

    // The category's id as a number, e.g. 7 for "7|Work|10,20,30"
    public int getCategoryType(String categoryId) {
        return Integer.parseInt(categories.get(categoryId).id);
    }

    public String getSetting(String settingName) {
        // Returns "" when the key is absent.
        return this.settings.optString(settingName);
    }

    public boolean shouldShowCommenters() {
        // Returns false when the key is absent.
        return this.settings.optBoolean("ShowCommenters");
    }
}
