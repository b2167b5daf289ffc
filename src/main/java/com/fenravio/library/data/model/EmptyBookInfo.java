/*
 * Subclass of BookInfo that adds nothing, so each instance starts with BookInfo's default values.
 */
package com.fenravio.library.data.model;

public final class EmptyBookInfo extends BookInfo {

    public EmptyBookInfo() {
        super();
    }
    
}
