package app.store;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	/**
	 * All reads and writes go to this one preferences file, opened in private mode (0).
	 */
	public String prefsName = "com.sccs.smartcard.setting";
    public Context context;

    public PreferenceStore(Context paramContext){
        this.context = paramContext;
    }

    /**
     * apply() writes to disk asynchronously, but reads right after see the new value. A null value
     * throws when unboxed.
     */
    public void putBoolean(String paramString, Boolean paramBoolean){
        SharedPreferences.Editor localEditor = this.context.getSharedPreferences(this.prefsName, 0).edit();
        localEditor.putBoolean(paramString, paramBoolean.booleanValue());
        localEditor.apply();
    }

    public void putString(String paramString1, String paramString2){
        SharedPreferences.Editor localEditor = this.context.getSharedPreferences(this.prefsName, 0).edit();
        localEditor.putString(paramString1, paramString2);
        localEditor.apply();
    }

    /**
     * Missing keys read as false.
     */
    public Boolean getBoolean2(String paramString){
        return Boolean.valueOf(this.context.getSharedPreferences(this.prefsName, 0).getBoolean(paramString, false));
    }

    /**
     * Missing keys read as an empty string, not null.
     */
    public String getString2(String paramString){
        return this.context.getSharedPreferences(this.prefsName, 0).getString(paramString, "");
    }
}
