// Stand-in for the OpenFeint dashboard library's delegate, which the game subclasses.
package com.openfeint.api;

public abstract class OpenFeintDelegate {
}
