/*
 * Comparable indexed collection: size entries, each giving a DateTimeFieldType, b_2 and int value.
 */
package p4;

import org.joda.time.DateTimeFieldType;

public interface h_2 extends Comparable<h_2>
{
    DateTimeFieldType a(int index);

    b_2 e(int index);

    a_2 getChronology();

    int getValue(int index);

    boolean h(DateTimeFieldType type);

    int l(DateTimeFieldType type);

    int size();
}
