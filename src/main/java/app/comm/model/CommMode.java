/*
 * Lists three communication modes, each carrying a fixed numeric code in code.
 */
package app.comm.model;

public enum CommMode {
	PLAIN(0x0, "Plain communication"),
	PLAIN_MAC(0x1, "Plain communication secured by MACing"),
	ENCIPHERED(0x3, "Fully enciphered communication");
	
	public int code;
	
	private CommMode(int code, String description) {
		this.code = code;
	}
}
