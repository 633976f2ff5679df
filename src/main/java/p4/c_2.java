package p4;

import java.text.DateFormatSymbols;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.LocalDateTime;
import org.joda.time.chrono.ISOChronology;

public final class c_2
{
    public static final AtomicReference<Map<String, DateTimeZone>> a;

    static
    {
        new a_2();
        a = new AtomicReference<Map<String, DateTimeZone>>();
    }

    /**
     * Gets the chronology to use, substituting null by the ISO chronology.
     *
     * @param chronology  the chronology to use, null means ISO
     * @return the chronology, never null
     */
    public static final p4.a_2 a(final p4.a_2 chronology)
    {
        return (chronology == null ? ISOChronology.a0() : chronology);
    }

    /**
     * Gets the date format symbols for a locale, using DateFormatSymbols.getInstance when available.
     *
     * @param locale the locale for the instance we use
     * @return the date format symbols
     */
    public static final DateFormatSymbols b(final Locale locale)
    {
        try
        {
            return (DateFormatSymbols) DateFormatSymbols.class.getMethod("getInstance", Locale.class)
                    .invoke(null, locale);
        }
        catch (Exception ex)
        {
            return new DateFormatSymbols(locale);
        }
    }

    /**
     * Gets the millisecond instant of the given instant.
     *
     * @param instant  the instant to check, null means now
     * @return the instant millis
     */
    public static final long c(final f_2 instant)
    {
        return (instant == null ? System.currentTimeMillis() : instant.b());
    }

    /**
     * Checks that the first four fields of the partial are contiguous, that is each field's range
     * duration type matches the duration type of the field before it.
     *
     * @param partial  the partial to check
     * @return true if contiguous
     * @throws IllegalArgumentException if the partial is null
     */
    public static final boolean d(final LocalDateTime partial)
    {
        if (partial == null)
        {
            throw new IllegalArgumentException("Partial must not be null");
        }

        DurationFieldType lastType = null;
        for (int i = 0; i < 4; i++)
        {
            final b_2 field = partial.e(i);
            if ((i > 0) && (
                    field.y() == null ||
                    field.y().j() != lastType)) {
                return false;
            }
            lastType = field.n().j();
        }
        return true;
    }

    public static void e(final String name, final String id, final LinkedHashMap map)
    {
        try
        {
            map.put(name, DateTimeZone.d(id));
        }
        catch (RuntimeException e) { /* ignored */ }
    }

    public static final class a_2
    {
    }
}
