/*
 * Holds one image URI string as a value object.
 */
package com.garviza.imessenger.os11.entity;

public class SingleItemGallery {
    public String imageUri;
}
