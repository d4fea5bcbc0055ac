package time;

import java.util.Locale;

/**
 * Time text of the player: a time in milliseconds as hours:minutes:seconds.
 */
public class TimeFormat {

    public static class Formatter {
        private long time;

        public void setTime(long time) {
            this.time = time;
        }

        public String format() {
            long seconds = time / 1000;
            // Hours do not wrap: 3723000 ms gives 01:02:03, and 90000000 ms gives 25:00:00.
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
    }
}
