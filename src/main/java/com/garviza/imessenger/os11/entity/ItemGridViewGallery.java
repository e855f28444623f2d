/*
 * Holds two image URI strings, top and bottom, as one value object.
 */
package com.garviza.imessenger.os11.entity;

public class ItemGridViewGallery {
    public String uriTop;
    public String uriBottom;
}
