/*
 * Two-valued tag that tells a NORMAL split from a FAKE one.
 */
package by.soldalio.translating.model;

public enum SplitType {
    NORMAL,
    FAKE
}
