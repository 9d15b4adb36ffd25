/*
 * Carries no fields, so only the object's type conveys anything.
 */
package com.zenvatix.vkkast.eventbus;

public class StreamExceptionEvent {
}
