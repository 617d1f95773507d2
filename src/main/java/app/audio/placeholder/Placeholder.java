package app.audio.placeholder;

/*
 * Empty placeholder class.
 */

public class Placeholder {
}
