package p4;

import org.joda.time.DurationFieldType;

public abstract class d_2 implements Comparable<d_2>
{
    /**
     * Subtracts an <code>int</code> value from an instant, going through the long variant
     * when the value cannot be negated as an <code>int</code>.
     *
     * @param value  the value to subtract
     * @param instant  the instant to subtract from
     * @return the updated instant
     */
    public final long p(final int value, final long instant)
    {
        if (value == Integer.MIN_VALUE) {
            final long longValue = value;
            if (longValue == Long.MIN_VALUE)
            {
                throw new ArithmeticException("Long.MIN_VALUE cannot be negated");
            }
            return this.d(instant, (-longValue));
        }
        return this.c((-value), instant);
    }

    public abstract long c(int value, long instant);

    public abstract long d(long instant, long value);

    public abstract int f(long minuendInstant, long subtrahendInstant);

    public abstract long i(long minuendInstant, long subtrahendInstant);

    public abstract DurationFieldType j();

    public abstract long m();

    public abstract boolean n();

    public abstract boolean o();
}
