/*
 * Indexed entries with a DurationFieldType and int value, plus a PeriodType and size.
 */
package p4;

import org.joda.time.DurationFieldType;
import org.joda.time.PeriodType;

public interface i_2
{
    DurationFieldType a(int index);

    PeriodType c();

    int d(DurationFieldType type);

    int getValue(int index);

    int size();
}
