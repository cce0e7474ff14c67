/*
 * Keeps the ordered list of shortcut ids as one comma-joined string in the "preference_db" file,
 * capped at 10 entries, together with a version number and a revolving angle. The version is read
 * once when an instance is built and cached, then written back with each saved list.
 */
package com.norvevio.quickcontact.settings2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class ShortcutPreferences {
    /**
     * Ids are joined with this string, so an id containing a comma would split into two entries
     * when read back.
     */
    public static String SEPARATOR = ",";
    private ShortcutListener listener = null;
    private SharedPreferences.OnSharedPreferenceChangeListener changeListener = null;
    private Context context;

    /**
     * -1 marks the version as not yet read; getVersion replaces it.
     */
    private int version = -1;

    public interface ShortcutListener {

    }

    /**
     * Loads the version so setShortcuts has a value to store.
     */
    public ShortcutPreferences(Context context) {
        this.context = context;
        getVersion();
    }


    public static void setRevolvingAngle(Context context, int angle) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("preference_db", Context.MODE_PRIVATE).edit();
        editor.putInt("revolving_angle", angle);
        editor.apply();
    }

    public static int getRevolvingAngle(Context context) {
        return context.getSharedPreferences("preference_db",
                Context.MODE_PRIVATE).getInt("revolving_angle", 0);
    }

    private String readShortcutString(SharedPreferences sharedPreferences) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("preference_db", Context.MODE_PRIVATE);
        }
        return sharedPreferences.
                getString("shortcut_list", "");
    }

    /**
     * "12,34" yields ["12","34"]; String.split drops trailing empty pieces, and an empty or null
     * string gives an empty list.
     */
    private ArrayList<String> parseShortcuts(String shortcuts) {
        ArrayList<String> list = new ArrayList<>();
        if (shortcuts == null || shortcuts.isEmpty())
            return list;

        String[] ids = shortcuts.split(SEPARATOR);
        for (String id : ids) {
            list.add(id);
        }
        return list;
    }

    private void saveShortcutList(int version, String shortcuts) {
        SharedPreferences.Editor editor =
                context.getSharedPreferences("preference_db", Context.MODE_PRIVATE).edit();
        editor.putInt("version", version);
        editor.putString("shortcut_list", shortcuts);
        editor.apply();
    }

    /**
     * Stored value wins; with none stored the version becomes 1, and either way it is cached for
     * the instance's lifetime.
     */
    private int getVersion() {
        if (version != -1)
            return version;
        version = readStoredVersion();
        if (version == -1) {
            version = defaultVersion();
        }
        return version;
    }

    private int defaultVersion() {
        version = 1;
        return 1;
    }

    private int readStoredVersion() {
        return context.getSharedPreferences("preference_db",
                Context.MODE_PRIVATE).
                getInt("version", -1);
    }

    /**
     * Trims from the end, so only the first 10 stored ids are returned even if more were saved.
     */
    public ArrayList<String> getShortcuts() {

        ArrayList<String> list = parseShortcuts(readShortcutString(null));
        // keep at most 10 shortcuts
        while (list.size() > 10) {
            list.remove(list.size() - 1);
        }

        return list;
    }

    /**
     * A null list is ignored and leaves the stored list unchanged, while an empty list stores "".
     */
    public void setShortcuts(ArrayList<String> list) {
        if (list == null)
            return;

        StringBuilder builder = new StringBuilder("");
        int size = list.size();
        // Writes at most the first 10 ids; with 12 items the loop stops at index 9 and skips the
        // separator there, giving nine commas and no trailing one.
        for (int i = 0; i < size && i < 10; ++i) {
            builder.append(list.get(i));
            if (i == size - 1 || i == 9)
                continue;
            builder.append(SEPARATOR);
        }

        saveShortcutList(version, builder.toString());
    }

}
