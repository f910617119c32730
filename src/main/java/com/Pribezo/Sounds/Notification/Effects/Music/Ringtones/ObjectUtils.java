package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

final class ObjectUtils {
    private ObjectUtils() {
    }

    /** True if both are null or a equals b. */
    static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
