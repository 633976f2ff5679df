package app.layout;

import android.view.View;

import timber.log.Timber;

import uk.org.galrivio.player.Player;

/**
 * An OnSystemUiVisibilityChangeListener
 * which passes changes in System UI visibility on to the Player.
 */
public final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener
{

    /**
     * A pointer back to the Parent Player
     */
    public final Player player;

    public SystemUiListener( Player player )
    {
        super();

        this.player = player;
    }


    /**
     * This callback happens when a system UI change happens.
     *
     * @param visibility a Bitmask containing the System UI visibility flags
     */
    @Override
    public final void onSystemUiVisibilityChange(int visibility)
    {
        Timber.tag("XFA:Player").i("setOnSystemUiVisibilityChangeListener: %s", visibility);
        //we can decide what to do based upon the visibility of the UI
        if(visibility == 0)
        {
            player.setUiVisibility(true, true);
        }
        else if(visibility == View.SYSTEM_UI_FLAG_LOW_PROFILE || visibility == View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        {
            player.setUiVisibility(false, true);
        }
    }
}
