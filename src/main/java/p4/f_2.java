/*
 * Comparable with other f_2 values; b returns a long, getChronology an a_2.
 */
package p4;

public interface f_2 extends Comparable<f_2>
{
    long b();

    a_2 getChronology();
}
