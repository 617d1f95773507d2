/*
 * Writes the user's edits to the card in a fixed order: short text lines, free text lines, PIN,
 * fingerprint, then photo. Each goes into a file looked up by name. It first reads the card in
 * AppState.cardSlot. An unauthenticated card is either set up with AppState.fileTable and
 * AppState.defaultKey when overwrite is true, or refused. An authenticated card must match
 * AppState.cardId. The first write of each kind also sets a one-byte flag in the CardInfo file and
 * the matching flag in AppState.cardState. A null entry leaves that item unchanged, except on a
 * newly created card, where it is written as an empty string.
 */
package app.task;

import app.card.CardCrypto;
import app.card.FileId;
import app.card.FileSettings;

import com.sccs.smartcard.MainActivity;
import com.sccs.smartcard.R;

public class SaveCardTask extends Thread {

    public final MainActivity activity;
    public final boolean overwrite;
    public final String[] textLines;
    public final String[] freeTextLines;
    public final String pin;
    public final byte[] photoData;


    public SaveCardTask(MainActivity activity, boolean overwrite, String[] textLines, String[] freeTextLines, String pin, byte[] photoData) {
        this.activity = activity;
        this.overwrite = overwrite;
        this.textLines = textLines;
        this.freeTextLines = freeTextLines;
        this.pin = pin;
        this.photoData = photoData;
    }

    @Override
    public void run() {
        // Only a completed save ejects the card through ejectCard; every other exit uses ejectCardAsync
        boolean saved = false;
        try
        {
            MainActivity.pollReaderStatus(activity);
            MainActivity.readCard(activity, AppState.cardSlot);
            boolean newCard = false;
            if (!AppState.cardSession.authenticated) {
                if (overwrite) {
                    MainActivity.showMessageWithLcd(activity, R.string.installing_app);
                    AppState.cardSession.createFiles(AppState.fileTable, AppState.defaultKey);
                    newCard = true;
                    // The new session is marked authenticated directly, and this value is what the
                    // 126 messages carry at the end.
                    AppState.cardSession.authenticated = true;
                    activity.uiHandler.obtainMessage(114, 0, 0, "").sendToTarget();
                }
                else {
                    MainActivity.showMessageWithLcd(activity, R.string.new_card_not_allowed);
                    // Returning here still runs finally with saved false, so the refused card is
                    // ejected asynchronously.
                    return;
                }
            }
            else if (!AppState.cardSession.cardInfo.uidHex.equals(AppState.cardId)) {
                throw new Exception("This is different card.");
            }
            // The single byte 1 written as each presence flag in CardInfo: offsets 0 and 1 for
            // text, 2 for the PIN, 3 for the fingerprint and 4 for the photo.
            byte[] data = { 1 } ;
            FileSettings cardInfoFile = activity.findFileEntry(FileId.CardInfo.name());
            MainActivity.showMessageWithLcd(activity, R.string.save_txt1);
            FileSettings fileInfo = activity.findFileEntry(FileId.Text1.name());
            if (fileInfo == null) {
                throw new Exception("File structure for short text boxes not found");
            }
            // The loop stops at whichever is shorter, records or lines. For example, 5 records and
            // 3 lines write records 0 to 2 at offsets 0, recordSize and twice recordSize, each
            // padded to one record.
            for (int i = 0; i < fileInfo.recordCount && i < textLines.length; i++) {
                if (newCard && textLines[i] == null) {
                    // Fills empty strings into the caller's array itself, so the caller sees the
                    // change.
                    textLines[i] = "";
                }
                if (textLines[i] != null) {
                    AppState.cardSession.writeFile(fileInfo.fileNo, i * fileInfo.recordSize,
                            CardCrypto.toBytesPadded(textLines[i], fileInfo.recordSize));
                    // BalanceUpdateTask treats a card with hasText unset as blank, so this
                    // first text write is what enables balances.
                    if (!AppState.cardState.hasText) {
                        AppState.cardSession.writeFile(cardInfoFile.fileNo, 0, data);
                        AppState.cardSession.writeFile(cardInfoFile.fileNo, 1, data);
                        AppState.cardState.hasText = true;
                        AppState.cardState.valid = true;
                    }
                }
            }
            fileInfo = activity.findFileEntry(FileId.Text2.name());
            if (fileInfo == null) {
                throw new Exception("File structure for free text boxes not found");
            }
            for (int i = 0; i < fileInfo.recordCount && i < freeTextLines.length; i++) {
                if (newCard && freeTextLines[i] == null) {
                    freeTextLines[i] = "";
                }
                if (freeTextLines[i] != null) {
                    AppState.cardSession.writeFile(fileInfo.fileNo, i * fileInfo.recordSize,
                            CardCrypto.toBytesPadded(freeTextLines[i], fileInfo.recordSize));
                }
            }
            fileInfo = activity.findFileEntry(FileId.PIN.name());
            if (fileInfo == null) {
                throw new Exception("File structure for PIN not found");
            }
            // A null pin leaves the stored PIN as it is, but a missing PIN file still stops the
            // save with an error.
            if (pin != null) {
                MainActivity.showMessageWithLcd(activity, R.string.change_pin);
                AppState.cardSession.writeFile(fileInfo.fileNo, 0,
                        CardCrypto.toBytesPadded(pin, fileInfo.recordSize));
                if (!AppState.cardState.hasPin) {
                    AppState.cardSession.writeFile(cardInfoFile.fileNo, 2, data);
                    AppState.cardState.hasPin = true;
                }
            }
            fileInfo = activity.findFileEntry(FileId.FingerPrint.name());
            if (fileInfo == null) {
                throw new Exception("Card file structure for finger print not found");
            }
            if (fileInfo.enabled && AppState.fingerprintPending) {
                MainActivity.showMessageWithLcd(activity, R.string.save_fingerprint);
                // Writes the whole activity.fingerBuffer from offset 0, the buffer that
                // ReadCardTask fills on reads.
                AppState.cardSession.writeFile(fileInfo.fileNo, 0, activity.fingerBuffer);
                if (!AppState.cardState.hasFingerprint) {
                    AppState.cardSession.writeFile(cardInfoFile.fileNo, 3, data);
                    AppState.cardState.hasFingerprint = true;
                }
                // Cleared only after the write succeeds, so a failed save keeps the fingerprint
                // pending for the next attempt.
                AppState.fingerprintPending = false;
            }
            fileInfo = activity.findFileEntry(FileId.Photo.name());
            if (fileInfo == null) {
                throw new Exception("Card file structure for Photo not found");
            }
            // Photo data of one byte or less is treated as no photo and skipped.
            if (photoData != null && photoData.length > 1 && fileInfo.enabled) {
                MainActivity.showMessageWithLcd(activity, R.string.save_photo);
                byte[] buffer = CardCrypto.resizeBytes(photoData, 4096);
                AppState.cardSession.writeFile(fileInfo.fileNo, 0, buffer);
                if (!AppState.cardState.hasPhoto) {
                    AppState.cardSession.writeFile(cardInfoFile.fileNo, 4, data);
                    AppState.cardState.hasPhoto = true;
                }
            }
            MainActivity.showMessageWithLcdCode(activity, R.string.data_saved, -1);
            activity.uiHandler.obtainMessage(128, Integer.valueOf(R.string.data_saved)).sendToTarget();
            activity.uiHandler.obtainMessage(134, 1, 0).sendToTarget();
            if (newCard) {
                // Messages 126 with arg1 of 4, 5 and 6 are sent only for a card created during
                // this save.
                activity.uiHandler.obtainMessage(126, 4, 0, AppState.cardSession.authenticated).sendToTarget();
                activity.uiHandler.obtainMessage(126, 5, 0, AppState.cardSession.authenticated).sendToTarget();
                activity.uiHandler.obtainMessage(126, 6, 0, AppState.cardSession.authenticated).sendToTarget();
            }
            // Set as the last step, so any exception or early return leaves it false and the card
            // goes to ejectCardAsync.
            saved = true;
        }
        catch(Exception ex) {
            MainActivity.handleError(activity, ex);
        }
        finally {
            if (!saved) {
                MainActivity.ejectCardAsync(activity, AppState.cardSlot);
            }
        }
        if (saved) {
            // Sits after the try block and runs on this thread, so it is reached only once every
            // write has succeeded.
            activity.ejectCard(AppState.cardSlot);
        }
    }
}
