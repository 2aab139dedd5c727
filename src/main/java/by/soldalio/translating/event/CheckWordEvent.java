/*
 * Single-constant enum whose value NEXT_WORD carries no data.
 */
package by.soldalio.translating.event;

public enum CheckWordEvent {
    NEXT_WORD
}
