package com.dortera.cloudt.context.util;

import java.time.format.DateTimeFormatter;

/**
 * The date and time formats of the back end.
 */
public final class DatetimeUtil {

    public static final DateTimeFormatter FORMATTER_DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private DatetimeUtil() {
    }
}
