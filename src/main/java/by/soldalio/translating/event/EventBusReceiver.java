/*
 * Memberless marker annotation; without @Retention it is not visible through runtime reflection.
 */
package by.soldalio.translating.event;

public @interface EventBusReceiver {
}
