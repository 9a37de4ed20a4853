/*
 * Checked exception that IOCallable and IORunnable tasks may declare; it carries no data.
 */
package org.belremex.notepad_shared.api;

public class NonSerialAccessException extends Exception {
}
