package app.drawable;

import java.util.Date;

import org.joda.time.LocalDateTime;

import q2.i_2;
import q2.l_2;
import q2.m_2;
import q2.r_2;
import q2.s_2;

/**
 * Serializes joda time LocalDateTime in the format yyyy-MM-dd HH:mm:ss.
 * Values in other formats are read as a Date first.
 */
public final class LocalDateTimeAdapter implements s_2<LocalDateTime>, l_2<LocalDateTime>
{
    public final u4.a_2 formatter = org.joda.time.format.a_2.a("yyyy-MM-dd HH:mm:ss");

    @Override
    public r_2 a(final Object instant)
    {
        return new r_2(((LocalDateTime)instant).j(this.formatter));
    }

    @Override
    public LocalDateTime b(final m_2 json, final t2.m_2.a_2 context)
    {
        LocalDateTime dateTime;
        try
        {
            dateTime = formatter.c(json.b());
        }
        catch (IllegalArgumentException e)
        {
            final i_2 converter = context.this$0.c;
            final Date date = (Date) converter.c(new t2.e_2(json), Date.class);
            dateTime = new LocalDateTime(date);
        }

        return dateTime;
    }

}
