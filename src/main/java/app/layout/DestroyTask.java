package app.layout;

import timber.log.Timber;

/**
 * Destroys a layout on the UI thread: its regions and drawer give up their media and views, its
 * regions and actions are dropped, and the layout is marked destroyed and no longer stopping.
 */
public final class DestroyTask implements Runnable
{
    public final Layout layout;

    public DestroyTask(Layout layout)
    {
        this.layout = layout;
    }

    @Override
    public final void run()
    {
        final Layout layout = this.layout;

        synchronized (layout.lock)
        {
            for (Region region : layout.regions)
            {
                destroy(region);
            }

            if (layout.drawer != null)
            {
                destroy(layout.drawer);
            }

            layout.regions.clear();
            layout.actions.clear();
            layout.stopping = false;
            layout.destroyed = true;
        }
    }

    private void destroy(Region region)
    {
        try
        {
            region.destroy();
        }
        catch (Exception e)
        {
            Timber.tag("XFA:Layout").e("destroy: %s, region %s: %s", layout.describe(), region.regionId, e.getMessage());
        }
    }
}
