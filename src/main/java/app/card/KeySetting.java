package app.card;

/**
 * Define Key Settings For Card Setting.
 */
public enum KeySetting{

    /** The key setting not changeable. */
	KEY_SETTING_NOT_CHANGEABLE(0x00),
    
    /** The key setting mk changeable. */
    KEY_SETTING_MK_CHANGEABLE(0x01),
    
    /** The key setting diracc free. */
    KEY_SETTING_DIRACC_FREE(0x02),
    
    /** The key setting credel free. */
    KEY_SETTING_CREDEL_FREE(0x04),
    
    /** The key setting cfg changeable. */
    KEY_SETTING_CFG_CHANGEABLE(0x08);

	/**
	 * Each value is a single bit, so settings combine with bitwise OR; KEY_SETTING_NOT_CHANGEABLE
	 * adds no bit.
	 */
	public final int value;
	KeySetting(int value){
		this.value = value;
	}
}
