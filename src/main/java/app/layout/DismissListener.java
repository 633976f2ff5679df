package app.layout;

import android.content.DialogInterface;

/**
 * Close Dialog Listener
 */
public final class DismissListener implements DialogInterface.OnClickListener
{

    /**
     * Any button index which simply closes the dialog.
     */
    @Override
    public final void onClick(DialogInterface dialogInterface, int which)
    {
        dialogInterface.dismiss();
    }
}
