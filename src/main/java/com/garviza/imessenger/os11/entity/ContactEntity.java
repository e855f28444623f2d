package com.garviza.imessenger.os11.entity;

import io.realm.RealmObject;

/**
 * Realm-stored contact entry; isDND is false until set otherwise.
 */
public class ContactEntity extends RealmObject {
    public String phoneNumber;
    public String phoneName;
    public boolean isDND;

    public ContactEntity() {
        this.isDND = false;
    }

    public boolean realmGet$isDND() {
        return isDND;
    }

    public void realmSet$isDND(boolean isDND) {
        this.isDND = isDND;
    }

    public void realmSet$phoneName(String phoneName) {
        this.phoneName = phoneName;
    }

    public void realmSet$phoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
