/*
 * Holds what is known about one letter of an mbox file: the offsets where it starts, where its
 * body starts and where it ends, four header strings, the MIME boundary and a Vector of
 * MessagePart. The header strings start as "" and the boundary starts as null, so a reader can
 * tell a letter without a boundary from one with an empty header. All state is set and read
 * through plain setters and getters, with no checks on the values.
 */
package com.lanbetra.mbox;

import java.util.Vector;

/**
* Letter class. Holds the offsets, header fields and parts of one letter of an mbox file.
*/
public class Letter
{
    // Offsets of the "From " line, the first body line and the end of the letter
    private long first;
    private long body;
    private long last;

    // Header fields, "" when the letter has no such header
    private String date = "";
    /**
     * The getters return these fields as they stand, so they return "" rather than null unless a
     * setter was given null.
     */
    private String to = "";
    private String from = "";
    private String subject = "";

    // MIME boundary, null until a Content-Type header sets it
    private String boundary = null;

    // Vector of MessagePart
    private Vector parts = new Vector();

    public long getFirst()
    {
        return first;
    }

    public void setFirst(long first)
    {
        this.first = first;
    }

    public long getBody()
    {
        return body;
    }

    public void setBody(long body)
    {
        this.body = body;
    }

    public long getLast()
    {
        return last;
    }

    public void setLast(long last)
    {
        this.last = last;
    }

    public String getDate()
    {
        return date;
    }

    public void setDate(String date)
    {
        this.date = date;
    }

    public void setTo(String to)
    {
        this.to = to;
    }

    public String getFrom()
    {
        return from;
    }

    public void setFrom(String from)
    {
        this.from = from;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getBoundary()
    {
        return boundary;
    }

    public void setBoundary(String boundary)
    {
        this.boundary = boundary;
    }

    /**
     * Returns the letter's own Vector, not a copy, so parts added to the returned Vector belong to
     * this letter at once.
     */
    public Vector getParts()
    {
        return parts;
    }

    public void setParts(Vector parts)
    {
        this.parts = parts;
    }
}
