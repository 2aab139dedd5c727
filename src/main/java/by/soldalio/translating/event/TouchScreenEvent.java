/*
 * BaseFragment restarts its inactivity timer through touchScreen when it receives UPDATE.
 */
package by.soldalio.translating.event;

public enum TouchScreenEvent {
	UPDATE
}
