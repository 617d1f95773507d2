/*
 * Reads a card from the reader slot given by mode and records its UID in AppState.cardId. An
 * unauthenticated card only reports reading_finished. An authenticated card with an enabled
 * fingerprint file, a connected fingerprint reader and a saved fingerprint has its fingerprint
 * copied into activity.fingerBuffer and signalled to the UI handler, with the card left in the
 * reader. Any other authenticated card has its data read through readCardData.
 */
package app.task;

import app.card.FileId;
import app.card.FileSettings;

import com.sccs.smartcard.MainActivity;
import com.sccs.smartcard.R;

public class ReadCardTask extends Thread {

    public final MainActivity activity;
    public final byte mode;

    public ReadCardTask(MainActivity activity, byte mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        // The card is ejected here unless the fingerprint was loaded and handed to the UI handler
        boolean eject = true;
        try {
            MainActivity.pollReaderStatus(activity);
            // Cleared before reading, so a failed read never leaves an earlier fingerprint flagged
            // as loaded.
            AppState.fingerprintLoaded = false;
            MainActivity.readCard(activity, mode);
            AppState.cardId = AppState.cardSession.cardInfo.uidHex;

            if (!AppState.cardSession.authenticated) {
                MainActivity.showMessageWithLcdCode(activity, R.string.reading_finished, -1);
                activity.uiHandler.obtainMessage(128, Integer.valueOf(R.string.reading_finished)).sendToTarget();
            }
            else {
                FileSettings fileInfo = activity.findFileEntry(FileId.FingerPrint.name());
                // A card without a saved fingerprint takes the plain data path.
                if (fileInfo != null && fileInfo.enabled && AppState.fprConnected
                        && AppState.cardState.hasFingerprint) {
                    MainActivity.showMessageWithLcd(activity, R.string.read_fingerprint);
                    byte[] fingerBuffer = AppState.cardSession.readFile(fileInfo.fileNo);
                    // The copy happens only when the file returns exactly recordCount times
                    // recordSize bytes, for example 1024 bytes for 2 records of 512. Otherwise
                    // nothing is loaded, eject stays true, and the card is ejected without its
                    // data being read.
                    if (fingerBuffer.length == (fileInfo.recordCount * fileInfo.recordSize)) {
                        // Copies only activity.fingerBuffer.length bytes, so any bytes past the
                        // buffer's size are dropped.
                        System.arraycopy(fingerBuffer, 0, activity.fingerBuffer, 0, activity.fingerBuffer.length);
                        AppState.fingerprintLoaded = true;
                        eject = false;
                        activity.uiHandler.obtainMessage(1, null).sendToTarget();
                    }
                }
                else {
                    // eject stays true on this path, so the card is ejected after the
                    // data is read.
                    MainActivity.readCardData(activity);
                }
            }
        }
        catch(Exception ex)
        {
            MainActivity.handleError(activity, ex);
        }
        finally {
            if (eject) {
                MainActivity.ejectCardAsync(activity, mode);
            }
        }
    }
}
