/*
 * Four authentication choices: none, PIN, fingerprint, or both.
 */
package app.card;

public enum AuthMode
{
    None,
    Pin,
    FingerPrint,
    Both
}
