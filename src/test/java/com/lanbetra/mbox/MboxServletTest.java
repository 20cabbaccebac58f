/*
 * Starts the web app once for the whole class in embedded Jetty on a free port, with a temporary
 * folder as its resource base. Each test writes its own .cfg and .mbox files into that folder and
 * then asks for pages over HTTP, as a browser would. The tests check the returned HTML for links,
 * escaped markup, paging, parsing of multipart letters and error messages. Because every test
 * shares one server and one folder, each test uses its own file names.
 */
package com.lanbetra.mbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
* Runs the web app in embedded Jetty, with a temporary folder as its root, and asks it for pages
* as a browser would.
*/
public class MboxServletTest
{
    /**
     * As a class rule the folder exists before start runs and is deleted after stop, so
     * root.getRoot() is ready when it is used as the resource base.
     */
    @ClassRule
    public static TemporaryFolder root = new TemporaryFolder();

    private static Server server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system pick a free port. The real port can only be read from the first
        // connector after start, which is why base is built last.
        server = new Server(0);
        WebAppContext app = new WebAppContext();
        app.setContextPath("/");
        app.setResourceBase(root.getRoot().getPath());
        // The path is relative, so the tests must run with the project directory as their working
        // directory.
        app.setDescriptor(new File("src/main/webapp/WEB-INF/web.xml").getPath());
        // Classes are looked up in the test's own class path first, so the app runs the classes
        // loaded for the test run.
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
        base = "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/mbox";
    }

    @AfterClass
    public static void stop() throws Exception
    {
        server.stop();
    }

    // A letter in mbox form, ending with the blank line that parts letters
    static String letter(String from, String day, String subject, String body)
    {
        // The day goes in as two characters, so " 1" gives the two-space form "Dec  1". Each
        // letter ends with its body and a blank line, for example "...+0000\n\nOne.\n\n".
        return "From " + from + " Tue Dec " + day + " 10:15:00 2026\n"
            + "From: " + from + "\nTo: bob@example.com\nSubject: " + subject + "\n"
            + "Date: Tue, " + day + " Dec 2026 10:15:00 +0000\n\n" + body + "\n\n";
    }

    static void write(String name, String text, boolean append) throws Exception
    {
        // With append false the file is replaced; with append true the text is added to its end,
        // as the growth test needs.
        FileOutputStream out = new FileOutputStream(new File(root.getRoot(), name), append);
        out.write(text.getBytes("US-ASCII"));
        out.close();
    }

    static byte[] fetch(String query) throws Exception
    {
        // A null query asks for the bare base, with no conf at all. Every page, error pages
        // included, is expected to come back with status 200.
        HttpURLConnection con = (HttpURLConnection)new URL(query == null ? base : base + "?" + query).openConnection();
        assertEquals(200, con.getResponseCode());
        InputStream in = con.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // read returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(b)) > 0; )
            out.write(b, 0, n);
        in.close();
        return out.toByteArray();
    }

    static String get(String query) throws Exception
    {
        return new String(fetch(query), "US-ASCII");
    }

    @Test
    public void listShowsLettersPageByPage() throws Exception
    {
        // With page=2, two letters fit on each page. The next-page link carries pg=2, the index of
        // the first letter not shown.
        write("list.cfg", "data=list.mbox\ntitle=List\npage=2\n", false);
        // Bob's body has a line starting "From here". Third must still get index 2, so that line
        // must not start a new letter.
        write("list.mbox", letter("alice@example.com", "01", "First <draft>", "One.")
            + letter("bob@example.com", "03", "Second", "Two.\nFrom here on, a body line.")
            + letter("carol@example.com", "04", "Third", "Three."), false);
        String page = get("conf=list.cfg");
        assertTrue(page.contains("<h2>List</h2>"));
        assertTrue(page.contains("act=rd&pg=0\" title=\"Open letter\">alice@example.com</a>"));
        // The date must show without seconds or time zone, and the subject's angle brackets must
        // be escaped.
        assertTrue(page.contains("act=rd&pg=0\" title=\"Open letter\">Tue, 01 Dec 2026 10:15</a>"));
        assertTrue(page.contains("act=rd&pg=0\" title=\"Open letter\">First &lt;draft&gt;</a>"));
        assertTrue(page.contains("act=rd&pg=1\" title=\"Open letter\">Second</a>"));
        assertFalse(page.contains("Third"));
        assertTrue(page.contains("conf=list.cfg&act=gt&pg=2\">&gt;&gt;</a>"));
        page = get("conf=list.cfg&act=gt&pg=2");
        assertTrue(page.contains("act=rd&pg=2\" title=\"Open letter\">Third</a>"));
        assertFalse(page.contains("Second"));
        assertFalse(page.contains("&gt;&gt;"));
    }

    @Test
    public void errorPages() throws Exception
    {
        // Both a missing conf parameter and a missing file give the same message. A file without a
        // data line gives a different message.
        assertTrue(get(null).contains("Could not read configuration file"));
        assertTrue(get("conf=missing.cfg").contains("Could not read configuration file"));
        write("nodata.cfg", "title=No data\n", false);
        assertTrue(get("conf=nodata.cfg").contains("Can not read mbox file from the configuration file"));
    }

    @Test
    public void appendedLetterShowsOnNextRequest() throws Exception
    {
        write("grow.cfg", "data=grow.mbox\n", false);
        write("grow.mbox", letter("alice@example.com", "01", "Old news", "One."), false);
        assertFalse(get("conf=grow.cfg").contains("Fresh news"));
        File mbox = new File(root.getRoot(), "grow.mbox");
        long time = mbox.lastModified();
        write("grow.mbox", letter("bob@example.com", "02", "Fresh news", "Two."), true);
        // The time is pushed two seconds ahead so the file's modification time differs from the
        // one seen at the first request. After that, the page must list both letters, with the new
        // one at index 1.
        mbox.setLastModified(time + 2000);
        String page = get("conf=grow.cfg");
        assertTrue(page.contains("Old news"));
        assertTrue(page.contains("act=rd&pg=1\" title=\"Open letter\">Fresh news</a>"));
    }

    @Test
    public void oneDigitDayStartsALetter() throws Exception
    {
        write("day.cfg", "data=day.mbox\n", false);
        // The " 1" and " 2" days give "From " lines with a padded one-digit day, and both letters
        // must still be found, at indexes 0 and 1.
        write("day.mbox", letter("alice@example.com", " 1", "First day", "One.")
            + letter("bob@example.com", " 2", "Second day", "Two."), false);
        String page = get("conf=day.cfg");
        assertTrue(page.contains("act=rd&pg=0\" title=\"Open letter\">First day</a>"));
        assertTrue(page.contains("act=rd&pg=1\" title=\"Open letter\">Second day</a>"));
    }

    @Test
    public void newestFirstShowsEveryLetterOnce() throws Exception
    {
        // sort=0 lists the newest letter first. With three letters and page=2, the first page must
        // show Letter two above Letter one and leave out Letter zero.
        write("new.cfg", "data=new.mbox\nsort=0\npage=2\n", false);
        write("new.mbox", letter("alice@example.com", "01", "Letter zero", "0.")
            + letter("alice@example.com", "02", "Letter one", "1.")
            + letter("alice@example.com", "03", "Letter two", "2."), false);
        String page = get("conf=new.cfg");
        assertTrue(page.indexOf(">Letter two<") >= 0);
        assertTrue(page.indexOf(">Letter two<") < page.indexOf(">Letter one<"));
        assertFalse(page.contains("Letter zero"));
        // The page asked as pg=2 must hold only Letter zero, so no letter shows on both pages.
        page = get("conf=new.cfg&pg=2");
        assertTrue(page.contains(">Letter zero<"));
        assertFalse(page.contains("Letter one"));
    }

    // A multipart letter: a preamble, a one-line and a two-line text part, an attachment of two
    // lines with padding and a blank line, and a one-line attachment; text and a name hold markup
    static final String MULTIPART = "From carol@example.com Wed Dec 02 09:05:00 2026\n"
        + "From: carol@example.com\nSubject: Parts\nContent-Type: multipart/mixed; boundary=\"XYZ\"\n\n"
        + "This is a multi-part message in MIME format.\n"
        + "--XYZ\nContent-Type: text/plain\n\nOnly <i>line</i>.\n"
        + "--XYZ\nContent-Type: text/plain\n\nFirst of two.\nSecond of two.\n"
        + "--XYZ\nContent-Type: application/octet-stream; name=\"a<1>.bin\"\nContent-Transfer-Encoding: base64\n\nQUJD\nRA==\n\n"
        + "--XYZ\nContent-Type: application/octet-stream\nContent-Disposition: attachment; filename=\"b.txt\"\n\nSGk=\n"
        + "--XYZ--\n\n";

    @Test
    public void readingAMultipartLetter() throws Exception
    {
        write("parts.cfg", "data=parts.mbox\n", false);
        // The download test uses the unchanged text, so both endings, with and without the
        // trailing blank line, are covered.
        write("parts.mbox", MULTIPART.replace("--XYZ--\n\n", "--XYZ--\n"), false); // ends at the boundary
        String page = get("conf=parts.cfg&act=rd&pg=0");
        assertTrue(page.contains("From carol@example.com Wed Dec 02 09:05:00 2026<br>"));
        assertTrue(page.contains("Subject: Parts<br>"));
        // The preamble and the text lines must follow each other, joined by br tags and escaped,
        // with the boundaries, part headers and blank lines left out.
        assertTrue(page.contains("This is a multi-part message in MIME format.<br>Only &lt;i&gt;line&lt;/i&gt;.<br>First of two.<br>Second of two.<br>"));
        assertFalse(page.contains("--XYZ"));
        // The links expect part numbers that put the preamble at 0 and the two text parts at 1 and
        // 2. The name can come from either name= in Content-Type or filename= in
        // Content-Disposition, and is escaped in the link text.
        assertTrue(page.contains("act=dl&conf=parts.cfg&pg=0&pg1=3\">a&lt;1&gt;.bin</a>"));
        assertTrue(page.contains("act=dl&conf=parts.cfg&pg=0&pg1=4\">b.txt</a>"));
    }

    @Test
    public void downloadGivesTheAttachedBytes() throws Exception
    {
        write("dl.cfg", "data=dl.mbox\n", false);
        write("dl.mbox", MULTIPART, false);
        // The base64 lines QUJD and RA== must be joined and decoded to ABCD, with the blank line
        // before the boundary left out.
        assertEquals("ABCD", new String(fetch("conf=dl.cfg&act=dl&pg=0&pg1=3"), "US-ASCII"));
        assertEquals("Hi", new String(fetch("conf=dl.cfg&act=dl&pg=0&pg1=4"), "US-ASCII"));
        // Part 1 is a text part, so asking to download it gives the error page instead of bytes.
        assertTrue(get("conf=dl.cfg&act=dl&pg=0&pg1=1").contains("Can not download file"));
    }
}
