/*
 * Holds a Handler passed in at construction.
 */
package app.bluetooth;

import android.os.Handler;

public class HandlerHolder {

	public Handler handler;

	public HandlerHolder(Handler handler) {

		this.handler = handler;
	}
}
