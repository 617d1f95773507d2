/*
 * Base for a reader session on one card. It holds the ApduTransceiver, the Android Context used
 * for localized messages, the card's keys and an AppInfo report that loadCardInfo fills.
 * Subclasses supply the uid, file reads and writes, and file creation. translateError turns an
 * exception whose message is a four-digit status code into a localized text that starts with
 * "Error: ", so subclasses can rethrow it with a readable message. The authenticated and
 * initialized flags are shared state that subclasses set as they talk to the card.
 */
package app.card;

import android.content.Context;

import com.sccs.smartcard.R;

/**
 * Abstract Class For Card Reader CardSession.
 */
public abstract class CardSession
{
    /** The authenticated. */
    public boolean authenticated = false;
    
    /** The keys. */
    public CardKeys keys;

    /** The card type. */
    public CardType cardType = CardType.Unknown;


    /** The card info. */
    public AppInfo cardInfo;

    /** The initialized. */
    public boolean initialized = false;

    /** The card reader's APDU channel. */
    public ApduTransceiver transceiver = null;

    /** The uid. */
    public String uid = null;

    /** The context. */
    public Context context = null;

    /**
     * In DesfireSession this fills cardInfo and dereferences keys, so keys must be assigned before
     * the call.
     */
    public abstract void loadCardInfo();


    /**
     * Transfer Status To Detail Info String.
     *
     * @param ex the execption
     */
    public String translateError(Exception ex)
    {
        // getMessage may return null. Switching on a null String throws inside the try, the catch
        // leaves err null, and the method returns "Error: null".
        String err = ex.getMessage();
        String msg="";
        boolean gotMsg = true;
        try
        {
            // Codes match only as exact upper-case text, so "6F00" is recognized while "6f00"
            // falls through to default.
            switch (err)
            {
                case "6985":
                    msg=context.getString(R.string.card_reader_not_open);
                    break;
                case "6F00":
                    msg=context.getString(R.string.card_cmd_data_err);
                    break;
                case "6F07":
                    msg=context.getString(R.string.card_no_space);
                    break;
                case "6F08":
                    msg=context.getString(R.string.card_invalid_file_id);
                    break;
                case "6F09":
                    msg=context.getString(R.string.card_file_not_init);
                    break;
                case "6F0A":
                    msg=context.getString(R.string.card_invalid_rw);
                    break;
                case "6F0B":
                    msg=context.getString(R.string.card_file_size_exceed);
                    break;
                case "6F10":
                    msg=context.getString(R.string.card_balnce_exceed);
                    break;
                case "6F11":
                    msg=context.getString(R.string.card_balance_negative);
                    break;
                case "6F12":
                    msg=context.getString(R.string.card_invalid_bal_id);
                    break;
                case "6F14":
                    msg=context.getString(R.string.card_invalid_var_init);
                    break;
                case "9005":
                    msg=context.getString(R.string.card_data_invalid);
                    break;
                case "6D00":
                    msg=context.getString(R.string.card_ins_err);
                    break;
                case "6A86":
                    msg=context.getString(R.string.card_p1p2_err);
                    break;
                case "6700":
                    msg=context.getString(R.string.card_cmd_len_err);
                    break;
                case "8002":
                    msg=context.getString(R.string.card_comm_err);
                    break;
                case "8004":
                    msg=context.getString(R.string.reader_timeout);
                    break;
                case "8005":
                    msg=context.getString(R.string.reader_op_cancel);
                    break;
                case "8025":
                    msg=context.getString(R.string.card_sam_err);
                    break;
                case "8027":
                    msg=context.getString(R.string.card_no_track);
                    break;
                case "8028":
                    msg=context.getString(R.string.card_comm_fail);
                    break;
                case "800F":
                    msg=context.getString(R.string.card_cmm_term_fail);
                    break;
                case "8501":
                    msg=context.getString(R.string.reader_pboc_err);
                    break;
                case "8502":
                    msg=context.getString(R.string.reader_pobc_data_err);
                    break;
                case "8503":
                    msg=context.getString(R.string.reader_pobc_proc_err);
                    break;
                // Unmatched messages, such as the localized texts that subclasses throw, keep
                // their wording unchanged.
                default:
                    gotMsg = false;
            }

        }
        catch(Exception e){
            // keep the original message
            gotMsg = false;
        }
        // A null context also lands in the catch through getString, so the raw message is kept
        // instead of a resource text.
        if (gotMsg) err = msg;

        // Every path gets the prefix. For example, "6F07" becomes "Error: " plus the card_no_space
        // text, and "x" becomes "Error: x".
        err = "Error: " + err;
        return err;
    }

    /**
     * Sets only context, transceiver and a fresh AppInfo. keys stays null until a caller assigns it,
     * and subclasses dereference it.
     */
    public CardSession(Context context, ApduTransceiver transceiver){
        // The try only rethrows. Nothing here talks to the card, so authenticated and initialized
        // both start false.
        try {

            this.context = context;
            cardInfo = new AppInfo();
            this.transceiver = transceiver;
            initialized = false;
        } catch (Exception ex) {
            throw ex;
        }
        }


    public abstract String getUid();

    /**
     * In DesfireSession, readFile, readFileRange and writeFile each authenticate with keyD under
     * keys.appId before touching the file.
     */
    public abstract byte[] readFile(byte no);

    public abstract byte[] readFileRange(byte no, int page, int count);

    public abstract void writeFile(byte no, int index, byte[] data) throws Exception;

    public abstract void createFiles(FileSettings[] files, byte[] kd);
}
