/*
 * Card families a session can report; a session starts as Unknown.
 */
package app.card;

public enum CardType
{
    MifareDESFire,
    MIFAREStandard1K,
    MIFAREStandard4K,
    MIFAREUltralight,
    MIFAREPlus,
    JCOP,
    BASICCard,
    Unknown
}
