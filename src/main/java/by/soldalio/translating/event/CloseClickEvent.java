/*
 * Single-value enum; BaseFragment calls closeClick when it receives UPDATE.
 */
package by.soldalio.translating.event;

public enum CloseClickEvent {
    UPDATE
}
