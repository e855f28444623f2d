/*
 * Holds one SMS or MMS message: its kind (IS_SMS or an MMS kind), its mailbox type, ids, date,
 * text body, raw MMS bytes and a resending flag.
 */
package com.garviza.imessenger.os11.entity;

import android.provider.Telephony;

public class ItemMessageEntity {
    public static final int IS_SMS = 0;
    public static final int IS_MMS_IMG = 1;
    public static final int IS_MMS_AUDIO = 2;


    /**
     * The mailbox constants reuse the platform's MMS box values, so type compares directly against
     * them.
     */
    public static final int INBOX = Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX;
    public static final int SENT = Telephony.BaseMmsColumns.MESSAGE_BOX_SENT;
    public static final int DRAFT = Telephony.BaseMmsColumns.MESSAGE_BOX_DRAFTS;
    public static final int OUTBOX = Telephony.BaseMmsColumns.MESSAGE_BOX_OUTBOX;
    public static final int FAILED = Telephony.BaseMmsColumns.MESSAGE_BOX_FAILED;


    public int read;
    public int type;
    public int typeMMS;
    public long id;
    public long threadId;
    public long date;
    public String body;//nội dung tin nhắn
    public byte[] dataMMS; //dữ liệu từ mms
    public boolean isResending = false;



    /**
     * Every type except INBOX counts as the user's own, so drafts, outbox and failed messages all
     * return true.
     */
    public boolean isMe() {
        return type != INBOX;
    }
}
