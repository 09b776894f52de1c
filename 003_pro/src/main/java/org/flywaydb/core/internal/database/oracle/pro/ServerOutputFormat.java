package org.flywaydb.core.internal.database.oracle.pro;

import java.util.Locale;

import org.flywaydb.core.api.FlywayException;

/**
 * The FORMAT of SET SERVEROUTPUT ON.
 */
public enum ServerOutputFormat {
    WRAPPED, WORD_WRAPPED, TRUNCATED;

    /**
     * @param text a name or its abbreviation of three letters or more: WRA[PPED], WOR[D_WRAPPED],
     *             TRU[NCATED]
     */
    public static ServerOutputFormat fromText(String text) {
        String upper = text.toUpperCase(Locale.ENGLISH);
        for (ServerOutputFormat format : values()) {
            if (upper.length() >= 3 && format.name().startsWith(upper)) {
                return format;
            }
        }
        throw new FlywayException("SP2-0265: unknown SERVEROUTPUT FORMAT " + text);
    }
}
