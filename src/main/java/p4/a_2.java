/*
 * Abstract type that defines no state or behaviour, because every member is abstract. Most members
 * take no arguments and return a b_2 or d_2. The rest convert between long instants, int arrays,
 * the h_2 and i_2 interfaces and joda Period, or return a DateTimeZone or another a_2. f_2 and h_2
 * hand out instances through getChronology.
 */
package p4;

import org.joda.time.DateTimeZone;
import org.joda.time.Period;

public abstract class a_2
{
    public abstract b_2 A();

    public abstract b_2 B();

    public abstract b_2 C();

    public abstract d_2 D();

    public abstract b_2 E();

    public abstract d_2 F();

    public abstract b_2 G();

    public abstract b_2 H();

    public abstract d_2 I();

    /**
     * Both J and K take an h_2. J also takes a long baseInstant and returns a long, while K takes
     * an int array and returns nothing.
     */
    public abstract long J(h_2 fieldValues, long baseInstant);

    public abstract void K(h_2 fieldValues, int[] values);

    public abstract b_2 L();

    public abstract d_2 M();

    public abstract b_2 N();

    public abstract b_2 O();

    public abstract d_2 P();

    public abstract a_2 Q();

    public abstract a_2 R(DateTimeZone zone);

    public abstract b_2 S();

    public abstract b_2 T();

    public abstract b_2 U();

    public abstract d_2 V();

    public abstract d_2 a();

    public abstract b_2 b();

    public abstract b_2 c();

    public abstract b_2 d();

    public abstract b_2 e();

    public abstract b_2 f();

    public abstract b_2 h();

    public abstract d_2 i();

    public abstract b_2 j();

    public abstract d_2 l();

    public abstract int[] m(Period period);

    public abstract int[] n(h_2 fieldValues, long instant);

    public abstract int[] o(i_2 period, long minuendInstant, long subtrahendInstant);

    /**
     * p and q return a long built from separate int arguments named year, monthOfYear, dayOfMonth
     * and time-of-day parts.
     */
    public abstract long p(int year, int monthOfYear, int dayOfMonth, int millisOfDay);

    public abstract long q(int year, int monthOfYear, int dayOfMonth,
                           int hourOfDay, int minuteOfHour,
                           int secondOfMinute, int millisOfSecond);

    public abstract long r(long instantLocal);

    public abstract DateTimeZone s();

    public abstract b_2 t();

    @Override
    public abstract String toString();

    public abstract d_2 u();

    public abstract b_2 v();

    public abstract b_2 w();

    public abstract d_2 x();

    public abstract d_2 y();

    public abstract b_2 z();
}
