package com.telsarix.a3030;

/**
 * The integrity-checked root check that a3030 provides through its static entry points.
 */
public interface A3030Integrity {
}
