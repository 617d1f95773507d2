package app.task;

import app.card.AppInfo;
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
    public static CardKeys cardKeys;
    public static CardKeys backupCardKeys;
    public static CardSession cardSession;
    public static byte[] keyDataA;
    public static byte[] keyDataB;
    public static byte[] keyDataC;
    public static byte[] defaultKey;
    public static byte[] sessionKey;
    public static AuthConfig cardState;
    public static FileSettings[] fileTable;
    /** The slot of the last card read: 2 contact, 3 contactless. */
    public static byte cardSlot;
    /** Whether the fingerprint reader's link is up. */
    public static boolean fprConnected;
    public static boolean cardReady;
    public static boolean busy;
    public static boolean fingerprintPending;
    public static boolean fingerprintLoaded;
    /** Set when a verified fingerprint asks for the card to be read again. */
    public static boolean reloadPending;
    public static boolean cardLoaded;
    /** The last card read, or null before any read. */
    public static AppInfo cardInfo;
    /** The user's 16-byte card key set in Settings. */
    public static byte[] secretKey;
    public static boolean secretKeySet;
}
