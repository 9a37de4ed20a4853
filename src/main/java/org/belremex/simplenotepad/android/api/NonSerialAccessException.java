/*
 * A checked exception with no fields or message of its own.
 */
package org.belremex.simplenotepad.android.api;

public class NonSerialAccessException extends Exception {
}
