package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;

/** Titles of the screens listed in R.array.activity_000_classes. */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The string "<class>_activity_title" of the screen at index, or the app's label for an index
     * that is not in the list, such as -1.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title",
                    "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
