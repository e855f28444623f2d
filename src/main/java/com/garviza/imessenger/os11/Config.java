/*
 * Pairs each main toolbar type, inbox or message detail, with a fixed integer id.
 */
package com.garviza.imessenger.os11;

public class Config {

    public enum MAIN_TOOLBAR_TYPE {
        INBOX(0), MESSAGE_DETAIL(1);

        private int id;

        MAIN_TOOLBAR_TYPE(int _id){
            this.id = _id;
        }

        public int getId() {
            return this.id;
        }
    }

}
