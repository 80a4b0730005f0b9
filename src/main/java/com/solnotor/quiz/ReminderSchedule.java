package com.solnotor.quiz;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 19:00 local on each DAYS offset after a visit; TITLES and BODIES share its indexes.
 */
final class ReminderSchedule {
    /** Days after the visit's day. */
    private static final int[] DAYS = { 1, 2, 3, 5, 7, 14, 30 };

    static final String[] TITLES = {
        "وقت المراجعة",
        "لا تنس المراجعة",
        "واصل التقدم",
        "اشتقنا إليك",
        "مرّ أسبوع",
        "مرّ أسبوعان",
        "مرّ شهر",
    };

    static final String[] BODIES = {
        "راجع أسئلتك اليوم في التطبيق.",
        "دقائق من المراجعة تصنع فرقًا.",
        "عد إلى التطبيق وراجع ما تعلمته.",
        "مرّت أيام، عد وراجع الآن.",
        "مرّ أسبوع منذ آخر مراجعة.",
        "مضى وقت طويل، أسئلتك بانتظارك.",
        "مضى شهر، عد وراجع الآن.",
    };

    /**
     * A 22:00 visit on 27 March gives 19:00 on 28, 29, 30 March and 1, 3, 10, 26 April.
     */
    static long[] dates(long visit, TimeZone zone) {
        long[] out = new long[DAYS.length];
        Calendar c = Calendar.getInstance(zone);
        for (int i = 0; i < DAYS.length; i++) {
            c.setTimeInMillis(visit);
            // Calendar days, so a daylight-saving change keeps 19:00.
            c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE) + DAYS[i], 19, 0, 0);
            c.set(Calendar.MILLISECOND, 0);
            out[i] = c.getTimeInMillis();
        }
        return out;
    }

    /**
     * A time equal to now counts as past; gives dates.length when none remain.
     */
    static int nextFuture(long[] dates, long now, int from) {
        while (from < dates.length && dates[from] <= now) from++;
        return from;
    }

    static String dayKey(long time, TimeZone zone) {
        Calendar c = Calendar.getInstance(zone);
        c.setTimeInMillis(time);
        // Latin digits whatever the user's locale, since the key is stored and compared.
        return String.format(Locale.US, "%tF", c);
    }

    /** Only on the reminder's own local day, and at most one a day. */
    static boolean canDeliver(long due, long now, String deliveredDay, TimeZone zone) {
        String today = dayKey(now, zone);
        return today.equals(dayKey(due, zone)) && !today.equals(deliveredDay);
    }
}
