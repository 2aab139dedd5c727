/*
 * Single-constant enum whose value STOP carries no data.
 */
package by.soldalio.translating.event;

public enum SpeechStop {
	STOP
}
