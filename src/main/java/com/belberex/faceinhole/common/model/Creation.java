/*
 * Plain record of a creation: numeric id, file path, and creation time as a long.
 */
package com.belberex.faceinhole.common.model;

public class Creation {

    public int id;
    public String path;
    public long dateCreate;

    public Creation() {
    }
}
