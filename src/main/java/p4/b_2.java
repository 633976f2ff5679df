/*
 * Abstract type whose subclasses supply every operation except L. Its abstract members work on
 * long instants, int values and h_2 partials, turn values into text or parse text with a Locale,
 * and expose d_2 instances and a DateTimeFieldType.
 */
package p4;

import java.util.Locale;

import org.joda.time.DateTimeFieldType;

public abstract class b_2
{
    /**
     * L forwards its arguments unchanged to the abstract J, so L(5, t) equals J(5, t) in any
     * subclass that does not override L.
     */
    public long L(final int value, final long instant)
    {
        return J(value, instant);
    }

    public abstract boolean A(long instant);

    public abstract boolean B();

    public abstract boolean C();

    public abstract long D(long instant);

    public abstract long E(long instant);

    public abstract long F(long instant);

    public abstract long G(long instant);

    public abstract long H(long instant);

    public abstract long I(long instant);

    public abstract long J(int value, long instant);

    public abstract long K(long instant, String text, Locale locale);

    public abstract long a(int value, long instant);

    public abstract long b(long instant, long value);

    public abstract int c(long instant);

    public abstract String d(int value, Locale locale);

    public abstract String e(long instant, Locale locale);

    public abstract String f(h_2 partial, Locale locale);

    public abstract String h(int value, Locale locale);

    public abstract String i(long instant, Locale locale);

    public abstract String j(h_2 partial, Locale locale);

    public abstract int l(long minuendInstant, long subtrahendInstant);

    public abstract long m(long minuendInstant, long subtrahendInstant);

    public abstract d_2 n();

    public abstract d_2 o();

    public abstract int p(Locale locale);

    public abstract int q();

    public abstract int r(long instant);

    public abstract int s(h_2 partial);

    public abstract int t(h_2 partial, int[] values);

    public abstract int u();

    public abstract int v(h_2 partial);

    public abstract int w(h_2 partial, int[] values);

    public abstract String x();

    public abstract d_2 y();

    public abstract DateTimeFieldType z();
}
