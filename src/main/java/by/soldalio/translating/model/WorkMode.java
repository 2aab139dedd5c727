/*
 * The two modes Cache stores; NORMAL is its starting value.
 */
package by.soldalio.translating.model;

public enum WorkMode {
    NORMAL, TRANSPORT
}
