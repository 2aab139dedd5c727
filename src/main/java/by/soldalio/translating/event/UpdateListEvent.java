/*
 * Two-constant enum, UPDATE and UPDATE_AFTER_PAY, both carrying no data.
 */
package by.soldalio.translating.event;

public enum UpdateListEvent {
    UPDATE,
    UPDATE_AFTER_PAY
}
