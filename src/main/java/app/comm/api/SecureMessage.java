/*
 * Declares no members, so implementing it adds only this type.
 */
package app.comm.api;

public interface SecureMessage {

}
