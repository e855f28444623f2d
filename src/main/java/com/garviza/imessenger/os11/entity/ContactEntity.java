/*
 * Realm-stored record of a phone number, display name and isDND flag, false by default.
 */
package com.garviza.imessenger.os11.entity;

import io.realm.RealmObject;

public class ContactEntity extends RealmObject {
    public String phoneNumber;
    public String phoneName;
    public boolean isDND;

    public ContactEntity() {
        this.isDND = false;
    }
}
