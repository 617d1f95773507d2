package app.task;

import com.sccs.smartcard.MainActivity;

/**
 * Re-reads the card data. The card is always ejected afterwards with AppState.cardSlot, even
 * after an error.
 */
public class ReloadCardTask extends Thread {

    public final MainActivity activity;

    public ReloadCardTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try
        {
            MainActivity.readCardData(activity);
        }
        catch(Exception ex)
        {
            MainActivity.handleError(activity, ex);
        }
        finally {
            MainActivity.ejectCardAsync(activity, AppState.cardSlot);
        }
    }
}
