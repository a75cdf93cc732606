/*
 * Holds one message with its id, text and date strings and four reaction counts. It is
 * Serializable, so instances can be written with Java object serialization, and each add_ method
 * raises its own counter by one.
 */
package com.pelvevan.aftertime;

import java.io.Serializable;

public class Message implements Serializable {
    String id;
    String message;
    String date;
    int love;
    int wow;
    int err;
    int sad;

    public Message(String id, String message, String date, int love, int wow, int err, int sad) {
        this.id = id;
        this.message = message;
        this.date = date;
        this.love = love;
        this.wow = wow;
        this.err = err;
        this.sad = sad;
    }
    public void add_love(){love=love+1;}
    public void add_wow(){wow=wow+1;}
    public void add_err(){err=err+1;}
    public void add_sad(){sad=sad+1;}
}
