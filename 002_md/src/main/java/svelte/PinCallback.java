/*
 * Receives the PIN dialog's result: a success flag and the entered characters.
 */
package svelte;

public interface PinCallback {
    void run(boolean success, char[] pin);
}
