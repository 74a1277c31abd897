/*
 * Declares an empty class with no fields or methods.
 */
package com.evdavan.aio.result;

public class ResultBase {
}
