/*
 * Declares an empty class that has no fields or methods.
 */
package app.activity.base;

public class EmptyPlaceholder {}
