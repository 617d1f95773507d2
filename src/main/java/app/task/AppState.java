package app.task;

import app.card.AuthConfig;
import app.card.CardKeys;
import app.card.CardSession;
import app.card.FileSettings;

/**
 * Card and reader state shared by every task thread through static fields. Nothing here
 * synchronizes access.
 */
public class AppState {
    /**
     * Empty until a card is read. Save and balance tasks reject a card whose id differs from this.
     */
    public static String cardId = "";
    public static CardKeys cardChannel;
    public static CardKeys backupCardChannel;
    public static CardSession cardReader;
    public static byte[] keyDataA;
    public static byte[] keyDataB;
    public static byte[] keyDataC;
    public static byte[] defaultKey;
    public static byte[] sessionKey;
    public static AuthConfig cardState;
    public static FileSettings[] fileTable;
    public static byte actionCode;
    public static boolean cardPresent;
    public static boolean cardReady;
    public static boolean busy;
    public static boolean fingerprintPending;
    public static boolean fingerprintLoaded;
}
