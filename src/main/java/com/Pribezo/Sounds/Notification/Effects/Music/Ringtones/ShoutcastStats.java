package com.Pribezo.Sounds.Notification.Effects.Music.Ringtones;

/** A stream server's statistics, as its 7.html status page gives them. */
class ShoutcastStats {
    /** The one instance that stands for no statistics; callers compare with ==. */
    private static final ShoutcastStats EMPTY = new ShoutcastStats();

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String serverTitle = "";

    static ShoutcastStats empty() {
        return EMPTY;
    }

    /**
     * The page's text without tags is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE; the title may hold commas. Another text gives empty().
     * Example: "<html><body>3,1,10,100,2,128,A, B</body></html>" has bitrate 128, title "A, B".
     */
    static ShoutcastStats parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        ShoutcastStats stats = new ShoutcastStats();
        try {
            stats.currentListeners = Integer.parseInt(fields[0].trim());
            stats.status = Integer.parseInt(fields[1].trim());
            stats.peakListeners = Integer.parseInt(fields[2].trim());
            stats.maxListeners = Integer.parseInt(fields[3].trim());
            stats.uniqueListeners = Integer.parseInt(fields[4].trim());
            stats.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        stats.serverTitle = fields[6];
        return stats;
    }

    /** The song title the server reports; empty when none. */
    String getServerTitle() {
        return serverTitle;
    }
}
