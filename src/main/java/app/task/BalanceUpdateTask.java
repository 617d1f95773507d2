/*
 * Runs on its own thread to add an amount to one balance file on the card, or subtract it. It
 * polls the reader and reads the card in AppState.cardSlot. It rejects a card that is not
 * authenticated, has no saved text, or whose UID differs from AppState.cardId. It then reads the
 * stored amount as text, computes the new value, checks it against the upper limit or the current
 * balance, writes it back, and posts the result to the activity's UI handler. Every exit,
 * including errors, ends in the finally block with ejectCardAsync on AppState.cardSlot.
 */
package app.task;

import app.card.CardCrypto;
import app.card.FileId;
import app.card.FileSettings;

import com.sccs.smartcard.MainActivity;
import com.sccs.smartcard.R;

public class BalanceUpdateTask extends Thread {

    public final MainActivity activity;
    public final boolean add;
    public final String accountLabel;
    public final int slot;
    public final double amount;

    public BalanceUpdateTask(MainActivity activity, boolean add, String accountLabel, int slot, double amount) {
        this.activity = activity;
        this.add = add;
        this.accountLabel = accountLabel;
        this.slot = slot;
        this.amount = amount;
    }

    @Override
    public void run() {
        try
        {
            MainActivity.pollReaderStatus(activity);
            MainActivity.readCard(activity, AppState.cardSlot);
            // hasText is set by the first text save, so a card without saved text is reported
            // as blank.
            if (!AppState.cardSession.authenticated || !AppState.cardState.hasText) {
                throw new Exception(activity.getString(R.string.blank_card));
            }
            else if (!AppState.cardSession.cardInfo.uidHex.equals(AppState.cardId)) {
                throw new Exception(activity.getString(R.string.diff_card));
            }
            String message = String.format(activity.getString(R.string.add_amount_wait), (add ? activity.getString(R.string.add_amount_to) : activity.getString(R.string.subtract_amount_from)), accountLabel);
            MainActivity.showErrorMessage(activity, message);

            // Builds the file name from the zero-based slot: slot 0 keeps "Balance1", and slot 2
            // turns it into "Balance3".
            String fileId = FileId.Balance1.name().replace("1", Integer.toString(slot + 1));
            FileSettings fileInfo = MainActivity.findFile(activity, fileId);
            // If no such file exists, the update is skipped with no message, and the card is still
            // ejected in finally.
            if (fileInfo != null)
            {
                double previous = 0.0;
                // Reads one record from offset 0 and trims it to text. An empty record counts as a
                // balance of 0.0.
                String amountText = CardCrypto.bytesToTrimmedString(AppState.cardSession.readFileRange(fileInfo.fileNo, 0, fileInfo.recordSize));
                if (!amountText.isEmpty())
                {
                    // Text that is not a number makes parseDouble throw, and handleError reports
                    // it.
                    previous = Double.parseDouble(amountText);
                }
                Double value = 0.0;
                if (add)
                {
                    value = previous + amount;
                    // The limit passes through tenthsToDouble before the comparison. For example,
                    // if it converts to 50.0, then previous 40.0 plus amount 15.0 gives 55.0 and
                    // is rejected.
                    if (value > CardCrypto.tenthsToDouble(fileInfo.upperLimit)) {
                        message = String.format("Cannot add %1$s to %2$s. It is crossing the maximum allowed limit %3$s", amount, accountLabel, CardCrypto.tenthsToDouble(fileInfo.upperLimit));
                        throw new Exception(message);
                    }
                }
                else {
                    // The balance may reach exactly zero but never go below it. With previous
                    // 20.0, an amount of 20.0 leaves 0.0, while 25.0 throws.
                    if (amount > previous) {
                        message = String.format("There is not sufficient balance. Cannot subtract %1$s from %2$s", amount, accountLabel);
                        throw new Exception(message);
                    }
                    value = previous - amount;
                }
                // The formatted value is padded to a whole record, so it replaces all of the old
                // amount text at offset 0.
                byte[] data = CardCrypto.toBytesPadded(MainActivity.formatAmount(activity, value), fileInfo.recordSize);
                AppState.cardSession.writeFile(fileInfo.fileNo, 0, data);

                String amountLabel = String.format("%1$s %2$s %3$s ", amount, (add ? activity.getString(R.string.added_to) : activity.getString(R.string.subtracted_from)), accountLabel);
                MainActivity.showErrorMessage(activity, amountLabel);
                activity.uiHandler.obtainMessage(32, amountLabel).sendToTarget();
                // Message 132 carries the zero-based slot in arg1 and the new balance as its
                // object.
                activity.uiHandler.obtainMessage(132, slot, 0, value).sendToTarget();
            }
        }
        catch(Exception ex) {
            MainActivity.handleError(activity, ex);
        }
        finally {
            MainActivity.ejectCardAsync(activity, AppState.cardSlot);
        }
    }
}
