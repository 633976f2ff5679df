/*
 * Edits a time of day in a TimePicker dialog and stores it in preferences as a long count of
 * milliseconds. The calendar field holds the current value. onSetInitialValue fills it from stored
 * or default data. onCreateDialogView builds the picker and onBindDialogView copies the hour and
 * minute into it. onDialogClosed copies them back on a positive result, clears the seconds and
 * persists the millis if the change listener accepts them. getSummary formats the calendar with
 * the default locale's time format.
 */
package uk.org.galrivio.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.signage.jaesggaklo.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A {@link DialogPreference} that saves a time as a long (number of milliseconds since the epoch).
 */
public class TimePreference extends DialogPreference
{
    /**
     * Created in onCreateDialogView; onBindDialogView and onDialogClosed read it, so they rely on
     * the dialog view having been built first.
     */
    public TimePicker mPicker = null;
    public GregorianCalendar mCalendar;

    public TimePreference(Context ctxt)
    {
        this(ctxt, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs)
    {
        super(ctxt, attrs);

        setPositiveButtonText(R.string.prefs_set);
        setNegativeButtonText(R.string.prefs_cancel);

        // Starts at the current time, so the summary has a value before onSetInitialValue replaces
        // it.
        mCalendar = new GregorianCalendar();
    }

    @Override
    public CharSequence getSummary()
    {
        // Returns null while the calendar field is unassigned.
        if (null == mCalendar)
            return null;

        DateFormat f = DateFormat.getTimeInstance();
        return f.format(new Date(mCalendar.getTimeInMillis()));
    }

    @Override
    public void onBindDialogView(View v)
    {
        super.onBindDialogView(v);

        // HOUR_OF_DAY is the 0-23 hour, matching the picker's 24-hour hour value.
        mPicker.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
        mPicker.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
    }

    @Override
    public View onCreateDialogView()
    {
        mPicker = new TimePicker(getContext());
        return (mPicker);
    }

    @Override
    public void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);

        if (positiveResult)
        {
            mCalendar.set(Calendar.HOUR_OF_DAY, mPicker.getCurrentHour());
            mCalendar.set(Calendar.MINUTE, mPicker.getCurrentMinute());
            // Seconds are zeroed so a time picked as 09:30 is stored as 09:30:00 on the calendar's
            // current date.
            mCalendar.set(Calendar.SECOND, 0);

            setSummary(getSummary());
            // The calendar and summary are already updated at this point, so if the listener
            // returns false the summary shows the new time but nothing is persisted.
            if (callChangeListener(mCalendar.getTimeInMillis()))
            {
                persistLong(mCalendar.getTimeInMillis());
                notifyChanged();
            }
        }
    }

    @Override
    public Object onGetDefaultValue(TypedArray a, int index)
    {
        // The XML default is read as a string; onSetInitialValue parses it as milliseconds.
        return (a.getString(index));
    }

    @Override
    public void onSetInitialValue(boolean restoreValue, Object defaultValueObj)
    {
        if (restoreValue)
        {
            if (null == defaultValueObj)
            {
                long ts;

                try
                {
                    // getPersistedLong throws ClassCastException when the key holds a String,
                    // which sends control to the string-reading branch below.
                    ts = getPersistedLong(System.currentTimeMillis());
                }
                catch (ClassCastException ex)
                {
                    try
                    {
                        // The fallback default is the current time as text, so a missing key
                        // parses to now.
                        String tsStr = getPreferenceManager().getSharedPreferences()
                                .getString(getKey(), "" + System.currentTimeMillis());
                        ts = Long.parseLong(tsStr);
                    }
                    catch(NumberFormatException nfe)
                    {
                        // A stored string that is not a number falls back to the current time.
                        ts = System.currentTimeMillis();
                    }
                }

                mCalendar.setTimeInMillis(ts);
            }
            else
            {
                // A default value was set, use the persisted value or the default.
                String defaultValue = (String) defaultValueObj;

                // Both the persisted string and the default must be decimal millis; anything else
                // makes Long.parseLong throw NumberFormatException.
                mCalendar.setTimeInMillis(Long.parseLong(getPersistedString(defaultValue)));
            }
        }
        else
        {
            if (null == defaultValueObj)
            {
                mCalendar.setTimeInMillis(System.currentTimeMillis());
            }
            else
            {
                String defaultValue = (String) defaultValueObj;

                // For example, a default of "0" sets the calendar to the epoch.
                mCalendar.setTimeInMillis(Long.parseLong(defaultValue));
            }
        }

        // Every branch ends here, so the summary always reflects the loaded value.
        setSummary(getSummary());
    }
}
