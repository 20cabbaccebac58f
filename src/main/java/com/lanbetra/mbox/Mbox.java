package com.lanbetra.mbox;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Mbox class. Holds code for mbox files manipulation.
*/
public class Mbox
{
    // Holds the file name
    private String sName;

    // Holds last reads offset.
    private long offset;

    // Random access file variable
    private RandomAccessFile raf;

    // Holds system dependent line separator
    private static String NEWLINE;

    // Constructor. Assigns fields
    public Mbox(String sName)
    {
        this.sName = sName;
        offset = -1;
        raf = null;

        NEWLINE = System.getProperty("line.separator");
    }

    // Opens the mbox file to access it. Returns true on success
    public boolean open()
    {
        try
        {
            raf = new RandomAccessFile(sName, "r");
            }
        catch (Exception e)
        {
            return false;
            }
        offset = -1;
        return true;
        }

    public void close()
    {
        if (raf != null)
        {
            try
            {
                raf.close();
                }
            catch (Exception e)
            {
                }
            }
        offset = -1;
        }

    public String readLine()
    {
        int l;
        char c;
        String str;
        try
        {
            // offset always marks the start of the line returned last, not the position after it,
            // so getOffset() after a read points back at that line.
            offset = raf.getFilePointer();
            str = raf.readLine();
            if ((l = str.length()) == 0)
                return str;
            // strips a trailing carriage return or line feed
            c = str.charAt(l - 1);
            if (c == '\r' || c == '\n')
                return str.substring(0, l - 1);
            else
                return str;
                }
        catch (Exception e)
        {
            return null;
        }
    }

    public long getOffset()
    {
        return offset;
    }

    public void setOffset(long o)
    {
        try
        {
            // offset is updated even when the seek fails.
            offset = o;
            raf.seek(o);
                }
        catch (Exception e)
        {
                                }

    }

    // Returns string representation of the given message part
    public String getLetterPart(Letter letter, int index)
    {
        // index must lie within the letter's parts; elementAt throws outside that range, before
        // the try.
        MessagePart mp = (MessagePart)letter.getParts().elementAt(index);
        StringBuffer str = new StringBuffer("");
        if (mp != null)
        {
            try
            {
                long savedOffset = getOffset();
                setOffset(mp.getFirst());
                // The bound is inclusive: the first line is read before the test, which sees the
                // start of the line read last, so the line starting at getLast() is still appended,
                // also when it is the first. At end of file readLine gives null, which is skipped.
                String line;
                do
                {
                    if ((line = readLine()) != null)
                        str.append(line).append(NEWLINE);
                } while (getOffset() < mp.getLast());

                // Seeking to the saved offset puts the file pointer at the start of the line last
                // read before this call, so the next readLine returns that line again.
                setOffset(savedOffset);
            }
            catch (Exception e)
            {
            }
        }
        return str.toString();
    }

    // This method interprets mime text from the string into
    // corresponding bytes
    public int[] readMime(String str)
        throws IOException
    {
        byte one, two, three, four, b[];
        if (str == null)
            return null;
        int strLen = str.length();
        if (strLen == 0)
            return null;
        b = str.getBytes();
        int curStrPtr = 0, curBuffPtr = 0;
        // Fewer than 4 characters give an empty array. A last group ending in "==" or "=" is
        // padding for 1 or 2 values.
        int pad = strLen % 4 != 0 ? 0 : str.endsWith("==") ? 2 : str.endsWith("=") ? 1 : 0;
        int buff[] = new int[(strLen / 4) * 3 - pad];
        // Each group of 4 characters yields 3 values, less its padding, and up to 3 trailing
        // characters are ignored. For example, "QUJD" decodes to 16, 20, 9, 3 and gives 65, 66,
        // 67, and "RA==" gives 68.
        for (; curStrPtr <= strLen - 4 && curBuffPtr < buff.length; curBuffPtr++, curStrPtr += 4)
        {
            one = decode(b[curStrPtr]);
            two = decode(b[curStrPtr + 1]);
            three = decode(b[curStrPtr + 2]);
            four = decode(b[curStrPtr + 3]);
            buff[curBuffPtr] = one << 2 | two >> 4;
            if (++curBuffPtr < buff.length)
                buff[curBuffPtr] = (two & 0xf) << 4 | three >> 2 & 0xf;
            if (++curBuffPtr < buff.length)
                buff[curBuffPtr] = (three & 3) << 6 | four;
        }

        return buff;
    }

    // this method decodes bytes of Mime text
    private byte decode(byte b)
    {
        if (b >= 'A' && b <= 'Z')
            return (byte)(b - 'A');
        if (b >= 'a' && b <= 'z')
            return (byte)(26 + b - 'a');
        if (b >= '0' && b <= '9')
            return (byte)(52 + b - '0');
        if (b == '+')
            return 62;
        // Maps the base64 alphabet to 0..63: A-Z to 0-25, a-z to 26-51, 0-9 to 52-61, '+' to 62
        // and '/' to 63. Any other byte is returned as is.
        return b != '/' ? b : 63;
    }

    // This method reads the letter from the opened mail box
    // and returns its reference
    public Letter readLetter()
    {
        Letter letter = null;
        boolean lastBlank = false;
        boolean readNext = true;
        MessagePart part;
        long prevOffset = getOffset();
        String str = readLine();
        if (str != null && str.startsWith("From ") && isNewLetter(str.substring(5)))
        {
            letter = new Letter();
            letter.setFirst(getOffset());
            str = scanHeader(letter);
            if (str != null)
            {
                str = readLine();
            }
            else
            {
                return null;
            }
            letter.setBody(getOffset());
            part = new MessagePart();
            part.setFirst(prevOffset = getOffset());
            part.setType(0);
            Vector parts = new Vector();
            // A "From " line ends the letter only after a blank line and with a valid date, so
            // such lines inside a body do not split it.
            for (; str != null && (!lastBlank || !str.startsWith("From ") || !isNewLetter(str.substring(5))); readNext = true)
            {
                // An empty boundary, set when Content-Type has none, never matches, since the line
                // must be longer than "--".
                if (letter.getBoundary() != null && str.length() > 2 && str.charAt(0) == '-' && str.charAt(1) == '-' && str.substring(2).equals(letter.getBoundary()))
                {
                    // A boundary at the very start of the body leaves the open part empty, and
                    // only a part holding lines is kept. It ends at the line before the boundary,
                    // as prevOffset trails one line behind.
                    if (part.getFirst() != getOffset())
                    {
                        part.setLast(prevOffset);
                        parts.addElement(part);
                        part = new MessagePart();
                    }
                    str = scanPartHeader(part);
                    if (str == null)
                        return null;
                    prevOffset = getOffset();
                    str = readLine();
                    part.setFirst(prevOffset = getOffset());
                    // This also stops on the closing "--boundary--" line. prevOffset trails one
                    // line behind, so the part ends at the start of its last content line.
                    for (; str != null && !str.startsWith("--" + letter.getBoundary()); str = readLine())
                    {
                        prevOffset = getOffset();
                    }

                    if (str == null)
                        return null;
                    part.setLast(prevOffset);
                    parts.addElement(part);
					// Reads the line after the boundary that closed the part. This is either the
					// next part's first header or text after the closing boundary. At end of file an
					// empty line stands in for it, so the letter is kept.
					if ((str = readLine()) == null)
						str = "";
                    part = new MessagePart();
                    part.setFirst(getOffset());
                    part.setType(0);
                    if (str.startsWith("Content-Type:"))
                    {
                        str = "--" + letter.getBoundary();
                        // The line just read is the next part's Content-Type header, met right
                        // after a boundary. Rewinding to its start and putting a boundary line in
                        // str makes the next pass run the boundary branch, which rescans that
                        // header. The new part then starts at that same offset, so it is not
                        // stored as an empty part.
                        setOffset(getOffset());
                    }
                    // str already holds the next line to examine, so the read at the end of this
                    // pass is skipped once.
                    readNext = false;
                }
                lastBlank = str.length() == 0;
                if (!readNext)
                {
                    readNext = true;
                }
                else
                {
                    prevOffset = getOffset();
					str = readLine();
                }
            }

            part.setLast(prevOffset);
            parts.addElement(part);
            // The letter ends at the start of the next "From " line, or at the file length at end
            // of file.
            letter.setLast(getOffset());
            letter.setParts(parts);
            try
            {
                // Rewinds to the start of the "From " line that ended this letter, so the next
                // call reads it again. At end of file str is null and no seek is made.
                if (str != null)
                    raf.seek(getOffset());
            }
            catch (Exception exception)
            {
            }
        }
        return letter;
    }

    // Method sets the part type and file name from the content type
    private void setContentType(MessagePart part, String value)
    {
        String vUC = value.toUpperCase();
        if (vUC.indexOf("TEXT/PLAIN") >= 0)
        {
            part.setType(0);
        }
        else
        {
            part.setType(1);
            int nameIndex;
            // Indices found in the upper-cased copy are applied to the original value. This holds
            // while upper-casing keeps the length, as for ASCII text.
            if ((nameIndex = vUC.indexOf("NAME=")) >= 0)
            {
                String name = value.substring(nameIndex + 5);
                // The ';' is stripped before the quotes, so "a.txt"; gives a.txt. Text after the
                // name, such as further parameters, is kept.
                if (name.endsWith(";"))
                    name = name.substring(0, name.length() - 1);
                if (name.startsWith("\""))
                    name = name.substring(1);
                if (name.endsWith("\""))
                    name = name.substring(0, name.length() - 1);
                if (name.length() > 0)
                    part.setFileName(name);
            }
        }
    }

    // Method uses the content description as file name when none is set
    private void setContentDescription(MessagePart part, String value)
    {
        // Applies only when no name is set yet. A Content-Type name therefore wins, and between
        // description and disposition the one coming first wins.
        if (part.getFileName() == null)
        {
            String name = value;
            if (name.endsWith(";"))
                name = name.substring(0, name.length() - 1);
            if (name.startsWith("\""))
                name = name.substring(1);
            if (name.endsWith("\""))
                name = name.substring(0, name.length() - 1);
            if (name.length() > 0)
                part.setFileName(name);
        }
    }

    // Method takes the file name from the content disposition when none is set
    private void setContentDisposition(MessagePart part, String value)
    {
        int nameIndex;
        String vUC = value.toUpperCase();
        if (part.getFileName() == null && (nameIndex = vUC.indexOf("FILENAME=")) >= 0)
        {
            String name = value.substring(nameIndex + 9);
            if (name.endsWith(";"))
                name = name.substring(0, name.length() - 1);
            if (name.startsWith("\""))
                name = name.substring(1);
            if (name.endsWith("\""))
                name = name.substring(0, name.length() - 1);
            if (name.length() > 0)
                part.setFileName(name);
        }
    }

    // Method verifies if string is a letter header
    private boolean isNewLetter(String str)
    {
        int iSpace;
        String day, month, dayNum, time, year;
        // Expects a sender token followed by "Www Mmm DD HH:MM:SS YYYY", which alone is 24
        // characters. Tokens after the year are ignored.
        if (str.length() < 24)
            return false;
        if ((iSpace = str.indexOf(" ")) <= 0)
            return false;
        if (iSpace == str.length() - 1)
            return false;
        str = str.substring(iSpace + 1);
        if (str.length() < 24)
            return false;
        StringTokenizer st = new StringTokenizer(str, " ");
        if (!st.hasMoreTokens())
            return false;
        day = st.nextToken();

        if (!st.hasMoreTokens())
            return false;
        month = st.nextToken();
        if (!st.hasMoreTokens())
            return false;
        dayNum = st.nextToken();
        if (!st.hasMoreTokens())
            return false;
        time = st.nextToken();
        if (!st.hasMoreTokens())
            return false;
        year = st.nextToken();
        if (day.length() != 3)
            return false;
        if (month.length() != 3)
            return false;
        // The day must be one or two characters and parse above zero; getInteger gives -1 on
        // failure. A one-digit day is padded by a space, which the tokenizer drops.
        if (dayNum.length() > 2)
            return false;
        iSpace = getInteger(dayNum);
        if (iSpace <= 0)
            return false;
        if (time.length() != 8)
            return false;
        if (time.charAt(2) != ':')
            return false;
        if (time.charAt(5) != ':')
            return false;
        if (year.length() != 4)
            return false;
        iSpace = getInteger(year);
        if (iSpace <= 0)
            return false;
        else
            return true;
    }

    // Method scans header for needed fields
    private String scanHeader(Letter letter)
    {
        String str = null;
        do
        {
            // null means the next line must be read. After a folded header, str already holds the
            // following unconsumed line.
            if (str == null)
                str = readLine();
            // Returns "" at the blank line ending the header and null at end of file.
            if (str == null || str.length() == 0)
                return str;
            if (str.startsWith("Date:"))
            {
                letter.setDate(str.substring(5).trim());
                str = null;
            }
            else
            if (str.startsWith("To:"))
            {
                String value = str.substring(3).trim();
                do
                {
                    str = readLine();
                    if (str == null || str.length() == 0 || str.charAt(0) != ' ' && str.charAt(0) != '\t')
                        break;
                    // Continuation lines are appended with their leading whitespace kept.
                    value = value + str;
                } while (true);
                letter.setTo(value);
            }
            else
            if (str.startsWith("From:"))
            {
                String value = str.substring(5).trim();
                do
                {
                    str = readLine();
                    if (str == null || str.length() == 0 || str.charAt(0) != ' ' && str.charAt(0) != '\t')
                        break;
                    value = value + str;
                } while (true);
                letter.setFrom(value);
            }
            else
            if (str.startsWith("Subject:"))
            {
                String value = str.substring(8).trim();
                do
                {
                    str = readLine();
                    if (str == null || str.length() == 0 || str.charAt(0) != ' ' && str.charAt(0) != '\t')
                        break;
                    value = value + str;
                } while (true);
                letter.setSubject(value);
            }
            else
            if (str.startsWith("Content-Type:"))
            {
                String value = str.substring(13).trim();
                do
                {
                    str = readLine();
                    if (str == null || str.length() == 0 || str.charAt(0) != ' ' && str.charAt(0) != '\t')
                        break;
                    value = value + str;
                } while (true);
                // Only the boundary is taken from Content-Type, and a later Content-Type line
                // replaces it.
                letter.setBoundary(findBound(value));
            }
            else
            {
                str = null;
            }
        } while (true);
    }

    // Method scans part header for needed fields
    private String scanPartHeader(MessagePart part)
    {
        String str = null;
        String lookahead;
        // 1 when the next header line has to be read from the file
        int readNext = 1;
        // When readNext is 0, the lookahead line has become str, so no read is made. The loop ends
        // at the blank line ending the header, returning "", or at end of file.
        while ((readNext == 0 || (str = readLine()) != null) && str.length() != 0 && (lookahead = readLine()) != null)
        {
            if (!lookahead.startsWith(" ") && !lookahead.startsWith("\t"))
            {
                readNext = 0;
            }
            else
            {
                readNext = 1;
                // Only one continuation line is joined; a further one is handled as a header line
                // of its own.
                str = str + lookahead;
            }
            if (str.startsWith("Content-Type:"))
            {
                setContentType(part, str.substring(13).trim());
            }
            else
            if (str.startsWith("Content-Description:"))
            {
                setContentDescription(part, str.substring(20).trim());
            }
            else
            if (str.startsWith("Content-Disposition:"))
            {
                setContentDisposition(part, str.substring(20).trim());
            }
            if (readNext == 0)
                str = lookahead;
        }
        return str;
    }

    private int getInteger(String str)
    {
        try
        {
            return Integer.parseInt(str);
        }
        catch (Exception exception)
        {
        }
        return -1;
    }

    // Returns the header of the letter passed by argument
    public String getHeader(Letter letter)
    {
        StringBuffer str = new StringBuffer("");
        long savedOffset = getOffset();
        setOffset(letter.getFirst());

        String p;
        // Stops once the line read starts at the body offset. The "From " line and the blank line
        // ending the header are included, but no body line is.
        while ((p = readLine()) != null && getOffset() != letter.getBody())
            str.append(escapeHtml(p)).append("<br>").append(NEWLINE);
        setOffset(savedOffset);

        return str.toString();
    }

    // Encodes HTML special characters of a text line
    private String escapeHtml(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // Method searches for boundary string
    private String findBound(String value)
    {
        int index;
        String str = value.toUpperCase();
        if ((index = str.indexOf("BOUNDARY=")) < 0)
            return "";

        // Everything after BOUNDARY= is kept except one leading and one trailing quote, so
        // boundary="abc" gives abc.
        str = value.substring(index + 9);
        if (str.startsWith("\""))
            str = str.substring(1);
        if (str.endsWith("\""))
            str = str.substring(0, str.length() - 1);
        return str;
    }
}
