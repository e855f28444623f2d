package com.garviza.imessenger.os11.entity;

public class ItemThreadMessage {
    public long threadId;
    public String body;
    public long date;
    public int read;
    public int hasAttach;
    /**
     * recipient_ids, names, numbers and uriPhotos are read with the same index, one entry per
     * recipient.
     */
    public long[] recipient_ids;
    public String[] names;
    public String[] numbers;
    public String[] uriPhotos; //danh sách đường dẫn đến ảnh profile của các recipient_ids
}
