/*
 * Holds a single shared string constant used as a test marker token.
 */
package com.fenravio.library;

public final class Constants {

    public static final String TOKEN_INTRANET_TEST = "* TEST *";
}
