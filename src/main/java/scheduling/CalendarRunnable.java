package scheduling;

import java.util.Calendar;

import checks.Preconditions;

public final class CalendarRunnable implements Runnable
{
    public final Scheduler owner;
    public final Calendar calendar;
    public final boolean enabled;



    @Override
    public final void run()
    {
        Scheduler owner = this.owner;
        Calendar calendar = this.calendar;
        boolean enabled = this.enabled;
        Preconditions.checkNotNull("this$0", owner);

        // Each run starts its own thread, so the caller never waits on ScheduleTask. Owner is
        // checked before the thread starts; calendar is passed unchecked.
        new Thread(new ScheduleTask(owner, calendar, enabled)).start();
    }



    public CalendarRunnable(Scheduler owner, Calendar calendar, boolean enabled)
    {
        this.owner = owner;
        this.calendar = calendar;
        this.enabled = enabled;
    }
}
