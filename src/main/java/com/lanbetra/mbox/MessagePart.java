/*
 * Holds the first and last offsets of one part of a letter, whether it is text or an attached
 * file, and the attached file's name. It is a plain holder filled through setters, with no checks
 * on its values.
 */
package com.lanbetra.mbox;

/**
* MessagePart class. Holds the offsets of a part of a letter: its first and last line.
*/
public class MessagePart
{
    // Offsets of the first and the last line of the part
    private long first;
    private long last;

    // 0 for text, 1 for an attached file
    private int type;

    // Name of the attached file, null until a header names it
    private String fileName = null;

    public long getFirst()
    {
        return first;
    }

    public void setFirst(long first)
    {
        this.first = first;
    }

    public long getLast()
    {
        return last;
    }

    public void setLast(long last)
    {
        this.last = last;
    }

    /**
     * A part whose type was never set reads 0, the text value, because int fields start at zero.
     */
    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
}
