/*
 * An empty final class in this package, with no members declared.
 */
package com.dratalin.hulizhushou.reactpackage;

public final class b_2 {}
