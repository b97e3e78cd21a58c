/*
 * Declares an empty public class with no members of its own.
 */
package com.ixritix.cbo.softtoken;

public class Entrust {
}
