/*
 * Tags a value as coming from a SENTENCE or an EXAMPLE.
 */
package by.soldalio.translating.model;

public enum ValueTypeSource {
    SENTENCE, EXAMPLE
}
