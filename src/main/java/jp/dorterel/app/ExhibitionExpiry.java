/*
 * Turns an expiry instant into the last valid day in Tokyo time and checks whether a time is past
 * it.
 */
package jp.dorterel.app;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

final class ExhibitionExpiry {

    private static final DateTimeFormatter JAPAN_DATE =
            DateTimeFormatter.ofPattern("uuuu年M月d日", Locale.JAPAN)
                    .withZone(ZoneId.of("Asia/Tokyo"));

    private ExhibitionExpiry() {}

    static String lastDayInJapan(long expiryMillis) {
        // Subtracting one millisecond makes an expiry at midnight report the previous day.
        return JAPAN_DATE.format(Instant.ofEpochMilli(expiryMillis).minusMillis(1));
    }

    static boolean isExpired(long expiryMillis, long nowMillis) {
        // A zero or negative expiry disables the check, and the expiry instant itself already
        // counts as expired.
        return expiryMillis > 0 && nowMillis >= expiryMillis;
    }
}
