/*
 * Single-constant enum whose value SHOW carries no data.
 */
package by.soldalio.translating.event;

public enum PayDialog {
    SHOW
}
