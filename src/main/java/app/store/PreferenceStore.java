/*
 * Wraps one private shared-preferences file for reading and writing boolean and string values.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	/**
	 * All reads and writes go to this one preferences file, opened in private mode.
	 */
	public String prefsName = "com.sccs.smartcard.setting";
    public Context context;

    /**
     * The stored context is used on every call, so it must stay valid for as long as this object
     * is used.
     */
    public PreferenceStore(Context context){
        this.context = context;
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a read
     * straight after sees the new value.
     */
    public void putBoolean(String key, Boolean value){
        SharedPreferences.Editor editor = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void putString(String key, String value){
        SharedPreferences.Editor editor = this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * A missing key reads as false.
     */
    public Boolean getBoolean(String key){
        return this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    /**
     * A missing key reads as the empty string, so it looks the same as a stored empty value.
     */
    public String getString(String key){
        return this.context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE).getString(key, "");
    }
}
