/*
 * Comparable with other e_2 values; its one method b returns a long.
 */
package p4;

public interface e_2 extends Comparable<e_2>
{
    long b();
}
