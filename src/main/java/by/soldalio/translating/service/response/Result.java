/*
 * Declares an empty class with no fields or methods.
 */
package by.soldalio.translating.service.response;

public class Result {

}
