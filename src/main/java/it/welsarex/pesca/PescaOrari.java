/*
 * Computes the update slots at 08:20, 12:20, 16:20 and 20:20 local time on a cloned calendar, so
 * the caller's instance is not changed.
 */
package it.welsarex.pesca;

import java.util.Calendar;

final class PescaOrari {
    private static final int[] ORE = {8, 12, 16, 20};

    private PescaOrari() {}

    static long prossimo(Calendar adesso) {
        for (int ora : ORE) {
            long fascia = fascia(adesso, 0, ora);
            if (fascia > adesso.getTimeInMillis()) return fascia;
        }
        return fascia(adesso, 1, ORE[0]);
    }

    /**
     * Returns the latest slot at or before now, or else the previous day's 20:20: at 07:00 it
     * gives yesterday 20:20, and at exactly 12:20 it gives 12:20.
     */
    static long ultimaFascia(Calendar adesso) {
        for (int i = ORE.length - 1; i >= 0; i--) {
            long fascia = fascia(adesso, 0, ORE[i]);
            if (fascia <= adesso.getTimeInMillis()) return fascia;
        }
        return fascia(adesso, -1, ORE[ORE.length - 1]);
    }

    private static long fascia(Calendar base, int giorni, int ora) {
        Calendar copia = (Calendar) base.clone();
        copia.add(Calendar.DAY_OF_YEAR, giorni);
        copia.set(Calendar.HOUR_OF_DAY, ora);
        copia.set(Calendar.MINUTE, 20);
        copia.set(Calendar.SECOND, 0);
        copia.set(Calendar.MILLISECOND, 0);
        return copia.getTimeInMillis();
    }
}
