/*
 * Drives a DESFire card through a DesfireProtocol built on the reader's ApduTransceiver. The
 * constructor reads the card's version data. loadCardInfo fills the shared AppInfo and then
 * selects the configured app or authenticates. createFiles builds that app and its files. Reads
 * and writes authenticate with keyD first, and authenticate caches the last app, key and key
 * number so repeated calls skip the handshake. keys must be assigned before loadCardInfo,
 * createFiles or any file access. Most failures surface as exceptions whose message has passed
 * through translateError.
 */
package app.card;

import android.content.Context;

import com.sccs.smartcard.R;

import app.core.card.desfire.DesfireCardInfo;
import app.core.card.desfire.DesfireProtocol;
import app.crypto.cipher.CipherAlgorithm;
import app.comm.model.CommMode;
import app.core.card.desfire.transport.ApduTransport;
import lombok.SneakyThrows;

import java.util.Arrays;

/**
 * Desfire Implements For Card Session.
 */
public class DesfireSession extends CardSession{

    /** What GetVersion told of the card. */
    public DesfireCardInfo versionInfo;
    
    /** The uid hex. */
    public String uidHex;
    
    /** The last app id. */
    public byte[] lastAppId = new byte[1];
    
    /** The last key. */
    public byte[] lastKey = new byte[1];
    
    /** The last key no. */
    public byte lastKeyNo = (byte)0xFF;
    
    /** The cipher type. */
    public CipherAlgorithm cipherType;

    /** The key no. */
    public byte keyNo = 0;
    
    /** The root key no. */
    public byte rootKeyNo = 1;

    /** The transport. */
    public ApduTransport transport;
    
    /** The protocol. */
    public DesfireProtocol protocol;

    @SneakyThrows
    public DesfireSession(Context context, ApduTransceiver transceiver){
        super(context, transceiver);
        try {
            transport = new ApduTransport(transceiver);
            protocol = new DesfireProtocol(transport);

            protocol.secure = false;

            // versionInfo supplies uidHex here and the memory size and version name in
            // buildCardInfo, so it must succeed before loadCardInfo can run.
            versionInfo = protocol.getCardInfo();
            uidHex = CardCrypto.bytesToHex(versionInfo.uid);
            // This is only a starting value; each authenticate call replaces it with DES or TDES
            // based on the key it receives.
            cipherType = CipherAlgorithm.TDES;
        } catch (Exception ex) {
            throw new Exception(translateError(ex));
        }
    }

    @Override
    @SneakyThrows
    public  void loadCardInfo()
    {
        try {

            cardInfo.uidHex = uidHex;
            // The report's appId receives the card uid, not keys.appId.
            cardInfo.appId = versionInfo.uid;
            // buildCardInfo throws for version 0, so such a card stops here before free memory is
            // read or any app is selected.
            AppInfo info = buildCardInfo();
            cardInfo.memorySize = info.memorySize;
            cardInfo.versionName = info.versionName;
            try {
                cardInfo.freeMemory = CardCrypto.readIntLe(protocol.getFreeMemory());
            } catch (Exception ex) {
                throw new Exception(translateError(ex));
            }

            // Clamps the reported free space to the computed total. For example, with memorySize
            // 8192 and a reported 9000, freeMemory becomes 8192.
            if (cardInfo.freeMemory > cardInfo.memorySize)
                cardInfo.freeMemory = cardInfo.memorySize;

            // If appId cannot be selected, fall back to authenticating against masterAppId with
            // keyA; that call throws on failure. Selecting ends the card's authentication, so the
            // cached one is dropped.
            authenticated = protocol.selectApplication(keys.appId);
            lastKeyNo = (byte)0xFF;
            // authenticate runs fully despite force being false, because lastKeyNo was just reset
            // to 0xFF and cannot equal keyNo 0.
            if (!authenticated)
                authenticate(keys.masterAppId, keys.keyA, keyNo, false);
        } catch (Exception ex) {
            throw ex;
        }
        }


    /**
     * Creates the application first, then each enabled file in array order, always using
     * enciphered communication. The keyD parameter is passed to no call in this method.
     */
    @Override
    @SneakyThrows
    public void createFiles(FileSettings[] files, byte[] keyD)
    {
        CommMode commMode = CommMode.ENCIPHERED;
        try
        {
            //Create Application
            createApplication(keys.appId);

            // Disabled entries are skipped. The first failure stops the loop, and files created
            // before it are not removed here.
            for (int i = 0; i < files.length; i++){
                if (!files[i].enabled)
                {
                    continue;
                }
                // A standard file's size is recordCount times recordSize. For example, 4 records
                // of 32 bytes give 128 bytes.
                if (files[i].fileType == FileType.STANDARD_DATA_FILE)
                {
                    // Standard, linear and cyclic files share this rights value; value files use
                    // 0x0010 instead.
                    int rights = 0x1100;

                    boolean result = protocol.createStandardFile(
                            files[i].fileNo,
                            commMode,rights,
                            files[i].recordCount * files[i].recordSize
                    );
                    if (!result)
                        throw new Exception(context.getString(R.string.data_file_create_fail) + files[i].name);
                }
                else if (files[i].fileType == FileType.VALUE_FILE)
                {
                    int rights = 0x0010;
                    // Value files take their limits from FileSettings (defaults 0 to 1000) and
                    // start at 0.
                    boolean result = protocol.createValueFile(
                            files[i].fileNo,
                            commMode,rights,
                            files[i].lowerLimit,
                            files[i].upperLimit,
                            0,
                            keyNo
                    );
                    if (!result)
                        throw new Exception(context.getString(R.string.value_file_crete_fail) + files[i].name);
                }
                else if (files[i].fileType == FileType.LINEAR_RECORD_FILE)
                {
                    int rights = 0x1100;
                    // file no, comm mode, rights (2 bytes), record size (3 bytes), record count (3 bytes)
                    byte[] command = new byte[10];
                    command[0] = files[i].fileNo;
                    command[1] = (byte) commMode.code;
                    System.arraycopy(CardCrypto.intToBytesLe(rights, 2), 0, command, 2, 2);
                    System.arraycopy(CardCrypto.intToBytesLe(files[i].recordSize, 3), 0, command, 4, 3);
                    System.arraycopy(CardCrypto.intToBytesLe(files[i].recordCount, 3), 0, command, 7, 3);
                    // Record files are sent as a raw command with the create code, not through a
                    // dedicated protocol method.
                    boolean result = protocol.sendCommand(command,
                            (byte) DesfireProtocol.Command.CREATE_LINEAR_RECORD_FILE.code);
                    if (!result)
                        throw new Exception(context.getString(R.string.linear_file_crete_fail) + files[i].name);
                }
                else if (files[i].fileType == FileType.CYCLIC_RECORD_FILE)
                {
                    int rights = 0x1100;

                    // the cyclic file gets one record more than requested
                    byte[] command = new byte[10];
                    command[0] = files[i].fileNo;
                    command[1] = (byte) commMode.code;
                    System.arraycopy(CardCrypto.intToBytesLe(rights, 2), 0, command, 2, 2);
                    System.arraycopy(CardCrypto.intToBytesLe(files[i].recordSize, 3), 0, command, 4, 3);
                    // For example, recordCount 10 is sent as 11.
                    System.arraycopy(CardCrypto.intToBytesLe(files[i].recordCount + 1, 3), 0, command, 7, 3);
                    boolean result = protocol.sendCommand(command,
                            (byte) DesfireProtocol.Command.CREATE_CYCLIC_RECORD_FILE.code);
                    if (!result)
                        throw new Exception(context.getString(R.string.cyclic_file_crete_fail) + files[i].name);
                }
                else
                {
                    // BACKUP_DATA_FILE is the only FileType that reaches this branch, so any
                    // enabled backup file ends creation with this error.
                    throw new Exception(String.format(context.getString(R.string.other_file_crete_fail),files[i].fileType.name(), files[i].name));
                }
            }

        } catch (Exception ex) {
            // The localized messages thrown above match no status code, so translateError keeps
            // them and only adds the "Error: " prefix.
            throw new Exception(translateError(ex));
        }
        }


    @Override
    @SneakyThrows
    public byte[] readFile(byte no)
    {
        try
        {
            // When the same app, keyD and keyNo are already cached, this returns at once, so
            // successive reads cost one handshake.
            authenticate(keys.appId, keys.keyD, keyNo, false);
            return protocol.readData(no,0,0,1,CommMode.ENCIPHERED);
        }
        catch (Exception ex)
        {
            throw new Exception(translateError(ex));
        }
            }


    @Override
    @SneakyThrows
    public  byte[] readFileRange(byte no, int page, int count)
    {
        try
        {
            authenticate(keys.appId, keys.keyD, keyNo, false);
            // Forwards page and count where readFile passes 0 and 0.
            return protocol.readData(no,page,count,1,CommMode.ENCIPHERED);
        }
        catch (Exception ex)
        {
            throw new Exception(translateError(ex));
        }
            }


    @Override
    public  void writeFile(byte no, int index, byte[] data) throws Exception
    {
        try
        {
            authenticate(keys.appId, keys.keyD, keyNo, false);
            boolean result = protocol.writeData(no, index, data, CommMode.ENCIPHERED);
            if(!result){
                // A false result from writeData becomes a message naming the file number, which
                // the catch below then prefixes with "Error: ".
                throw new Exception(String.format(context.getString(R.string.file_write_fail),no));
            }
        }
        catch (Exception ex)
        {
            throw new Exception(translateError(ex));
        }
              }


    /**
     * Runs the two-step DESFire challenge handshake and, on success, stores the session key,
     * cipher and key number in protocol. force skips the cache check so a key just changed on the
     * card is retested.
     */
    @SneakyThrows
    public final void authenticate(byte[] appId, byte[] key, byte keyNo, boolean force)
    {
        byte[] localkey = key;
        CipherAlgorithm c = CipherAlgorithm.DES;
        // a 16 byte key with two equal halves is a single DES key
        boolean tdes = false;
        // The cipher follows from the key length. A 16-byte key whose byte 5 differs from byte 13
        // becomes TDES with all 16 bytes. Equal halves make it DES, and keys of any other length
        // are always DES.
        if (key.length == 16)
        {

            for (int i = 0; i < 8; i++)
            {
                if( key[i] != key[8 + i])
                {
                    tdes = true;
                    break;
                }
            }


        }
        if (tdes == true)
            c = CipherAlgorithm.TDES;

        cipherType = c;
        if (cipherType == CipherAlgorithm.DES)
        {
            // A DES key longer than 8 bytes is cut to its first 8 (for example, 24 bytes become
            // 8), and that shorter key is what gets cached.
            if (key.length > 8)
                localkey = Arrays.copyOfRange(key,0,8);
        }
        //Do Not Need To Authenticate Again For The Same App/Key
        if (!force
                && keyNo == lastKeyNo
                && Arrays.equals(appId, lastAppId)
                && Arrays.equals(localkey, lastKey))
        {
            return;
        }
        // Selecting ends the card's authentication, so the cache is dropped until this one succeeds.
        lastKeyNo = (byte)0xFF;
        // A failed select throws with the cache already cleared.
        if (!protocol.selectApplication(appId))
            throw new Exception(context.getString(R.string.app_sel_fail));

        boolean authSuccess = false;
        try {
            DesfireProtocol.validateKey(localkey, c);
            if (c != CipherAlgorithm.AES)
                DesfireProtocol.setKeyVersion(localkey, 0, localkey.length, (byte)0);
            byte[] iv;
            if (c == CipherAlgorithm.AES)
                iv = new byte[16];
            else
                iv = new byte[8];

            // first step: ask the card for its encrypted challenge
            byte[] command = new byte[7];
            command[0] = (byte)0x90;
            // the command depends on the position of the cipher in CipherAlgorithm
            switch (c.ordinal())
            {
                case 1:
                case 2:
                    command[1] = (byte) DesfireProtocol.Command.AUTHENTICATE_DES_2K3DES.code;
                    break;
                case 3:
                    command[1] = (byte) DesfireProtocol.Command.AUTHENTICATE_3K3DES.code;
                    break;
                case 4:
                    command[1] = (byte) DesfireProtocol.Command.AUTHENTICATE_AES.code;
                    break;
                default:
                    break;
            }
            command[4] = 1;
            command[5] = keyNo;
            byte[] response = protocol.transport.transmit(command);
            // The last byte of the reply is the status; the two bytes before it are excluded from
            // the payload below.
            protocol.statusCode = response[response.length - 1] & 0xFF;
            protocol.logExchange(command, response);
            // Only 0xAF lets the exchange continue. Any other status leaves authSuccess false and
            // ends in invalid_card.
            if ((response[response.length - 1] & 0xFF) == 0xAF)
            {
                // For example, a 10-byte reply yields an 8-byte encrypted challenge.
                int challengeLength = response.length - 2;
                byte[] challenge = new byte[challengeLength];
                System.arraycopy(response, 0, challenge, 0, challengeLength);
                // The challenge is decrypted with a zero IV of the cipher's block size.
                byte[] rndB = DesfireProtocol.decrypt(localkey, challenge, c, iv);
                if (rndB != null)
                {
                    byte[] rndBRotated = DesfireProtocol.rotateLeft(rndB);
                    int rndLength = rndB.length;
                    byte[] rndA = new byte[rndLength];
                    // RndA is drawn with the same length as RndB, so rndAB is twice that length.
                    protocol.randomSource.random.nextBytes(rndA);
                    byte[] rndAB = new byte[rndBRotated.length + rndLength];
                    System.arraycopy(rndA, 0, rndAB, 0, rndLength);
                    System.arraycopy(rndBRotated, 0, rndAB, rndLength, rndBRotated.length);
                    // The IV for this encryption is the challenge's last block, which chains it
                    // onto the card's ciphertext.
                    byte[] encryptedRndAB = DesfireProtocol.encrypt(localkey, rndAB, c,
                            Arrays.copyOfRange(challenge, challengeLength - iv.length, challengeLength));
                    if (encryptedRndAB != null)
                    {
                        // second step: answer with RndA and the rotated RndB
                        byte[] answer = new byte[encryptedRndAB.length + 5 + 1];
                        answer[0] = (byte)0x90;
                        answer[1] = (byte)0xAF;
                        answer[4] = (byte) encryptedRndAB.length;
                        System.arraycopy(encryptedRndAB, 0, answer, 5, encryptedRndAB.length);
                        byte[] answerResponse = protocol.transport.transmit(answer);
                        protocol.statusCode = answerResponse[answerResponse.length - 1] & 0xFF;
                        protocol.logExchange(answer, answerResponse);
                        // The second reply must end in status 0.
                        if ((answerResponse[answerResponse.length - 1] & 0xFF) == 0)
                        {
                            // The card's reply is decrypted with the last block that was sent as
                            // its IV.
                            byte[] answerIv = Arrays.copyOfRange(encryptedRndAB,
                                    encryptedRndAB.length - iv.length, encryptedRndAB.length);
                            int dataLength = answerResponse.length - 2;
                            byte[] encryptedRndA = new byte[dataLength];
                            System.arraycopy(answerResponse, 0, encryptedRndA, 0, dataLength);
                            byte[] cardRndA = DesfireProtocol.decrypt(localkey, encryptedRndA, c, answerIv);
                            if (cardRndA != null)
                            {
                                // the card must return our RndA rotated
                                byte[] expectedRndA = DesfireProtocol.rotateLeft(rndA);
                                boolean match = true;
                                // The card proves it knows the key by returning RndA rotated left;
                                // any differing byte rejects the handshake.
                                for (int i = 0; i < expectedRndA.length; i++)
                                {
                                    if (cardRndA[i] != expectedRndA[i])
                                    {
                                        match = false;
                                        break;
                                    }
                                }
                                if (match)
                                {
                                    // protocol.iv is reset to the zero vector for the new session.
                                    byte[] sessionKey = DesfireProtocol.generateSessionKey(rndA, rndB, c);
                                    protocol.sessionCipher = c;
                                    protocol.authKeyNo = keyNo;
                                    protocol.iv = iv;
                                    protocol.sessionKey = sessionKey;
                                    authSuccess = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
        // A null result from decrypt or encrypt, or a mismatch, ends here. No app and key stay
        // cached, so the next call authenticates again.
        if (!authSuccess)
            throw new Exception(context.getString(R.string.invalid_card));

        // The cache is written only after success, so a failed attempt never short-circuits a
        // later call.
        lastAppId = appId;
        lastKey = localkey;
        lastKeyNo = keyNo;
            }


    /**
     * The order matters. First authenticate with keyA under masterAppId, set the key settings,
     * change that key to keyD, then re-authenticate with keyD and create the app. Inside the app,
     * authenticate with kd, change keyNo to keyD, then authenticate with keyD and change rootKeyNo
     * to keyE. Every authenticate is forced because the key behind each number has just changed.
     */
    @SneakyThrows
    public final void createApplication(byte[] appId)
    {
        try
        {
            // 0x08 | 0x04 | 0x02 | 0x01 gives 0x0F, which is used for both the PICC and the new
            // app.
            byte keysetting = (byte)( KeySetting.KEY_SETTING_CFG_CHANGEABLE.value
                    | KeySetting.KEY_SETTING_CREDEL_FREE.value
                    | KeySetting.KEY_SETTING_DIRACC_FREE.value
                    | KeySetting.KEY_SETTING_MK_CHANGEABLE.value);
            // Two keys cover keyNo 0 and rootKeyNo 1, which are changed below.
            byte maxKeyNum = 2;
            CipherAlgorithm cipher = CipherAlgorithm.TDES;

            authenticate(keys.masterAppId, keys.keyA, keyNo, true);

            //Setting Key Settings
            boolean 	result = false;
            result = protocol.setKeySetting(keysetting);
            if (!result)
                throw new Exception(context.getString(R.string.change_keysetting_fail));

            //Set PICC MasterKey(KeyA->KeyD)
            result = protocol.changeKey(keyNo, cipher, keys.keyD, keys.keyA);
            if (!result)
                throw new Exception(context.getString(R.string.change_key_card_fail));

            //give a try with new key
            authenticate(keys.masterAppId, keys.keyD, keyNo, true);

            //Create Application
            result = protocol.createApplication(appId, keysetting, cipher, maxKeyNum);
            if (!result)
                throw new Exception(context.getString(R.string.app_create_fail));

            //Change Keys (Default TDES - 2 Keys)
            byte[] kd = new byte[8];
            authenticate(appId, kd, keyNo, true);
            result = protocol.changeKey(keyNo, cipher, keys.keyD, kd);
            if (!result)
                throw new Exception(context.getString(R.string.change_key_card_fail));

            authenticate(appId, keys.keyD, keyNo, true);
            // The current key given here is kd, not keyD, even though the session was just
            // authenticated with keyD.
            result = protocol.changeKey(rootKeyNo, cipher, keys.keyE, kd);
            if (!result)
                throw new Exception(context.getString(R.string.change_key_card_fail));
        }
        catch (Exception ex)
        {
            throw ex;
        }
            }


    @SneakyThrows
    public  AppInfo buildCardInfo()
    {
        try
        {
            AppInfo info = new AppInfo();

            //Memory = 2^(n>>1)
            info.memorySize = (int) Math.pow(2.0, versionInfo.memorySize >> 1);

            int version = versionInfo.version;
            // Version 0 names the card and then throws. Versions other than 0, 1 and 0x12 return
            // with versionName left empty.
            switch (version)
            {
                case 0: //D40
                    info.versionName = "D40";
                    throw new Exception(context.getString(R.string.d40_not));
                case 1: //EV1
                    info.versionName = "EV1";
                    break;
                case 0x12: //EV2
                    info.versionName = "EV2";
                    break;
                default:
                    break;
            }
            return info;
        }
        catch (Exception ex)
        {
            throw ex;
        }
            }

    @Override
    public String getUid() {
        // Returns the hex uid set by the constructor; this class never sets the inherited uid
        // field.
        return uidHex;
    }
}
