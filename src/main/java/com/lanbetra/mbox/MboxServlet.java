/*
 * Serves a web view of an mbox mailbox whose settings come from a configuration file named in the
 * query string. doGet takes the config name, page and action from the request, then gets a config
 * Hashtable. It uses the cached one from getMboxHash, which rereads the config or the mbox when a
 * stored modification time no longer matches. Otherwise it builds one with readConfig and stores
 * it with registerMbox. That Hashtable holds display settings with defaults filled in, the two
 * modification stamps and the Vector of Letter objects that readMbox parsed. The request then goes
 * to showList for a paged table, showLetter for one letter with attachment links, or downloadFile
 * to stream one decoded attachment. The static cfgs table is shared by all requests and guarded by
 * forLock, while each Mbox is opened and closed within one request.
 */
package com.lanbetra.mbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class MboxServlet extends HttpServlet {
    /**
     * Every get, put and remove on the static cfgs table happens inside a block synchronized on
     * this object.
     */
    public static Object forLock = new Object();
    /**
     * Only getId synchronizes on this, so two ids are never built at the same moment.
     */
    public static Object SessionIdLock = new Object(); // synchronized object

    /**
     * getId appends this many random digits, and each digit falls in the range 1 to this value.
     */
    private static final int HOW_LONG     = 6;
    private static final String VERSION   = "ver. 1.3";
    private static final String CPR       = "&copy;&nbsp;<a href=mailto:info@vendor.example>Vendor</a>&nbsp;";
    /**
     * MAX_FROM and MAX_SUBJ are the character counts kept by prepareString(in, len) before it
     * appends "...".
     */
    private static final int MAX_FROM     = 25;
    private static final int MAX_SUBJ     = 50;
    private static final String DEFBGCOLOR="#FFFFFF";
    private static final String DEFFGCOLOR="#000000";
    private static final String DEFBGHEAD ="#666699";
    private static final String DEFFGHEAD ="#FFFFFF";
    /**
     * The value "1" lists letters in file order, and any other sort value lists them in reverse.
     */
    private static final String DEFSORT   ="1";
    private static final String DEFAULT_PAGE="20";

    private static final String DEFTITLE  ="Vendor's Mbox";
    /**
     * With "0" showLetter escapes body text through prepareString, and with "1" it passes the text
     * through unchanged.
     */
    private static final String DEFHTML   ="0"; // no by default

    /**
     * Request parameter names: conf, pg and pg1 are always cut from the raw query string, while
     * act is first tried through getParameter.
     */
    private static final String ACTION = "act";    // what should be done
      private static final String CONFIG = "conf"; // config file name
      private static final String PAGE   = "pg";   // current page or letter
      private static final String GET    = "gt";   // default, show list of letters
      private static final String READ   = "rd";   // show opened letter
      private static final String DOWNLOAD = "dl"; // down load a file
      private static final String PAGE1 = "pg1";   // second parameter
    private static final String BGCOLOR= "bgcolor";  // Background
    private static final String FGCOLOR= "fgcolor";  // Colors
    private static final String BGHEAD = "bghead";   // Background for header
    private static final String FGHEAD = "fghead";   // Colors for header
    private static final String SORT   = "sort";     // sort letters
    private static final String DATA   = "data";
    private static final String PAGE_SIZE="page"; // Page size
      private static final String TITLE  = "title";   // title
      private static final String SIZE   = "size";   // Font size
      private static final String FACE   = "face";   // Font name
    private static final String HEAD   = "head";   // Head file to print
    /**
     * EDITED and EDITED1 hold File.lastModified() as decimal strings, and getMboxHash compares
     * them as strings with fresh values to detect changes.
     */
    private static final String EDITED = "edt";    // When config file changed
      private static final String EDITED1= "edt1";   // When mbox fle is changed
    /**
     * LETTERS holds the Vector of Letter built by readMbox and is missing whenever the mbox could
     * not be opened.
     */
    private static final String LETTERS= "let"; // Vector of letters
    private static final String HTML   = "html";   // Keep HTML
    private static String NEWLINE = "\n";
    private static String separator = "/";
    private ServletContext context;
    /**
     * Maps the config name exactly as it appeared in the query to its config Hashtable, and init
     * creates it anew.
     */
    private static Hashtable cfgs;

    /**
     * Must run before any request because context and cfgs are set only here, and NEWLINE takes
     * the platform line separator.
     */
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        context = config.getServletContext();
        NEWLINE = System.getProperty("line.separator");
        separator = System.getProperty("file.separator");
        cfgs = new Hashtable();  // the hashtable stored mbox files
    }

    /**
     * POST goes through the same path, but config and page values are still read from the query
     * string and not from a form body.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response)
                        throws ServletException, IOException   {
        doGet(request, response);
    }

  /////////////////////////////////////////////////////////////////////////////
  //       main workhorse: process requests                                  //
  /////////////////////////////////////////////////////////////////////////////
    public void doGet(HttpServletRequest request, HttpServletResponse response)
                        throws ServletException, IOException { // a go for post
        String msg=new String();
        PrintWriter out;


        // cgi becomes the base URL of every link printed below, with anything from a '?' onward
        // cut off.
        String cgi = HttpUtils.getRequestURL(request).toString(); // script name
        int ix;
        if ((ix = cgi.indexOf("?")) > 0) cgi = cgi.substring(0, ix);

          // 1. Read parameters and adjust them
        String query = request.getQueryString();
        // Without a query string there is no config name, so this gives the same error page as an
        // unreadable config.
        if (query == null){
            response.setContentType("text/html");
            out = response.getWriter();
            msg = "<br>Could not read configuration file";
            out.println(errorMessage(msg));
            out.flush();    out.close();
            return;
            }
        // Values are taken raw, with no URL decoding. For example "conf=box.cfg&act=rd&pg=4" gives
        // cfgFile "box.cfg", pageStr "4" and pageStr1 "".
        String cfgFile    = getFromQuery(query, CONFIG+"=");
        String pageStr  =   getFromQuery(query, PAGE+"=");
        String pageStr1 =   getFromQuery(query, PAGE1+"=");

        String action   = request.getParameter(ACTION);
          // The page defaults to 1, and the decoded act parameter wins over the raw query value.
          if (pageStr.length() == 0) pageStr = "1";
          if (action == null) action = getFromQuery(query, ACTION+"=");
          if (action.length() == 0) action = GET; // Default action
          // With no "conf=" present the whole query is the config name, so a request ending in
          // "?box.cfg" uses "box.cfg".
          if (cfgFile.length() == 0) cfgFile = query;

        Hashtable cfg1;
        // getMboxHash returns null both when nothing is cached and when a cached entry could not
        // be reloaded, and both cases build a fresh table here.
        if ((cfg1  = getMboxHash(cfgFile)) == null) { // health checks
            cfg1 = new Hashtable(); // reset it first, config may changed
            // readConfig fills in defaults even when it fails, but a false result still stops the
            // request before anything is registered.
            if (!readConfig(cfgFile, cfg1)){ // error reading config
                response.setContentType("text/html");
                out = response.getWriter();
                msg = "<br>Could not read configuration file";
                out.println(errorMessage(msg));
                out.flush();    out.close();
                return;
                }
            String fName;              // data file name
            // Without a data key there are no letters to show, so the config is refused and never
            // cached.
            if ((fName = (String)cfg1.get(DATA)) == null){ // bad config
                response.setContentType("text/html");
                out = response.getWriter();
                msg = "<br>Can not read mbox file from the configuration file";
                out.println(errorMessage(msg));
                out.flush();    out.close();
                return;
                }
            // If another request registered the same name in the meantime, that entry is kept and
            // this request just uses its own cfg1.
            registerMbox(cfgFile, cfg1); // it is new one, register
            }

          // here configuration hash is ready, process the request
        if (action.equals(DOWNLOAD)){
            downloadFile(pageStr, pageStr1, cfg1, request, response);
            }
        else{
            response.setContentType("text/html");
            out = response.getWriter();
            out.println("<html>");
            if (action.equals(GET))
                out.println(showList(cgi, pageStr, cfgFile, cfg1));
            else if (action.equals(READ))
                out.println(showLetter(cgi, pageStr, cfgFile, cfg1));
            out.println("</html>");
            out.flush();    out.close();
            }

    }

  /////////////////////////////////////////////////////////////////////////////
  //                      download a file                                    //
  /////////////////////////////////////////////////////////////////////////////

    private void downloadFile(String letterStr, String fileStr,
              Hashtable cfg, HttpServletRequest request,
              HttpServletResponse response)
                                       throws IOException {
        // Both indices stay -1 when parsing fails, so the range check below turns away non-numeric
        // input.
        int index=-1, index1=-1;

        PrintWriter out;
        Vector lets;
        boolean fileSaved = false;
        lets        = (Vector) cfg.get(LETTERS);

            // 1. Verify parameters
        try{
            index = Integer.parseInt(letterStr);
            index1= Integer.parseInt(fileStr);
            }
          catch(Exception ee){ ; }
        // Only the letter index is range-checked here, and the part index is checked against that
        // letter's parts once the file is open.
        if (lets == null || lets.size() <= 0 || index < 0 || index1 < 0 ||
              index >= lets.size()) ; // nothing
        else{
            // The part offsets point into the data file as readMbox parsed it, and getMboxHash has
            // already reparsed it if its stamp changed.
            Mbox mbox = new Mbox(lookupFile((String)cfg.get(DATA)).getPath());
            if (mbox.open()) try{ // closed also when writing fails
                Vector lts = ((Letter)lets.elementAt(index)).getParts();
                if (index1 < lts.size()){
                    MessagePart mp = (MessagePart)lts.elementAt(index1);
                    if (mp.getType() == 1){ // attached file
                        // The reader's offset is saved, moved to the start of the part and
                        // restored after streaming.
                        long offset = mbox.getOffset(); // small side effect
                        mbox.setOffset(mp.getFirst());
                        OutputStream oout = response.getOutputStream();
                        setBinaryHeader(mp.getFileName(), request, response);
                        String ln;
                        // Each raw line is decoded by readMime into byte values that are written
                        // one at a time, until the reader's offset reaches the part's last
                        // position.
                        do{ // the first line is read before the test: a one-line part
                            if ((ln = mbox.readLine()) != null){
                                int[] ar = mbox.readMime(ln); // null for a blank line
                                for (int ii=0; ar != null && ii < ar.length; ii++)
                                    oout.write(ar[ii]);
                                }
                            } while (mbox.getOffset() < mp.getLast());
                        // fileSaved turns true only after the stream is fully written. If writing
                        // throws, finally closes the mbox and the exception leaves this method
                        // without the HTML error.
                        oout.flush();   oout.close();
                        fileSaved = true;
                        mbox.setOffset(offset);
                        }
                    }
                }
              finally{ mbox.close(); }
            }

            // Reached when a check failed or the part is not type 1. getOutputStream was never
            // called on those paths, so getWriter can still be used.
            if (!fileSaved){ // nasty case
                response.setContentType("text/html");
                out = response.getWriter();
                out.println("<html>");
                out.println("Can not download file");
                out.println("</html>");
                out.flush();    out.close();
                }
    }

    /**
     * The file name goes into Content-Disposition exactly as stored, and user agents containing
     * "MSIE" get a different content type.
     */
    private void setBinaryHeader(String fname,
                HttpServletRequest request, HttpServletResponse response){
        String agent;
        if ((agent = request.getHeader("user-agent")) != null && agent.indexOf("MSIE") >= 0){
            response.setContentType("application/x-muj-typ");
            response.setHeader("Content-Disposition", "inline;filename="+fname);
            }
        else{
            response.setContentType("application/octet-stream");
            response.setHeader("Content-Disposition", "inline;filename="+fname);
            }
    }

  /////////////////////////////////////////////////////////////////////////////
  //                    show a single letter                                 //
  /////////////////////////////////////////////////////////////////////////////
    private String showLetter(String cgi, String pageStr,
                String cfgFile, Hashtable cfg){
    // sb1 collects attachment links while s builds the page, and the links are added after all
    // text parts.
    StringBuffer sb1 = new StringBuffer(""), s = new StringBuffer("");
    int pageLetter=0;
    boolean html;
    Vector lets;
    Mbox mbox;
    String msg;

        lets        = (Vector)  cfg.get(LETTERS);
        // HTML is always present because readConfig fills in a default, so equals is never called
        // on null here.
        String strn = (String)  cfg.get(HTML);
          html = strn.equals("1");
        try{
            pageLetter  = Integer.parseInt(pageStr);
        }
        catch(Exception ee){ pageLetter = 0; }
        // A negative index falls back to the first letter. An index past the end prints the page
        // frame without a letter.
        if (pageLetter < 0) pageLetter = 0; // out of range

        s.append(printHead(cfg));
        printTitle(cfg, s);        // somewhat nasty coding, it has side effects
        s.append(getStyle());       // more nasty coding

        // Order matters: head, then the body and font opened by printTitle, then the style. The
        // closing "</font></body>" comes last.
        if (lets != null && lets.size() > 0){  // we have some letters
            if (pageLetter < lets.size()){ // valid letter
                mbox = new Mbox(lookupFile((String)cfg.get(DATA)).getPath());
                // If the mbox cannot be opened, only the frame and footer are printed.
                if (mbox.open()){
                    Letter letter = (Letter) lets.elementAt(pageLetter);
                    s.append(mbox.getHeader(letter)); // print headers of a letter

                    // The part index ii is used both for getLetterPart and as pg1 in the download
                    // link. Type 0 parts are shown inline, and any other type becomes a link.
                    Vector parts = letter.getParts(); // now print body of a letter
                    for (int ii=0; ii<parts.size(); ii++){
                        MessagePart mp = (MessagePart) parts.elementAt(ii);
                        if (mp.getType() == 0) // regular letter
                            s.append(lineBreaks(!html ? prepareString(mbox.getLetterPart(letter, ii))
                                   : mbox.getLetterPart(letter, ii) ));
                        else // attached file
                            sb1.append("<a href=\""+cgi+"?"+ACTION+"="+DOWNLOAD
                            +"&"+CONFIG+"="+cfgFile+"&"+PAGE+"="+pageLetter+"&"+PAGE1+"="+ii
                            +"\">"+prepareString(String.valueOf(mp.getFileName()))+"</a>&nbsp;&nbsp;");
                            }
                    // The mbox is closed only after every part has been read through it.
                    mbox.close();

                    msg = sb1.toString();               // print attachments
                    if (msg.length() > 0){
                        s.append("<br><br><b>Attachment:</b>&nbsp;");
                        s.append(sb1.toString());
                        s.append(NEWLINE);
                        }

                    }
                } // good letter
            } // good header
        s.append("<br><br>"+CPR+VERSION+NEWLINE);
        s.append("</font></body>\n");
        return s.toString();
    }
  /////////////////////////////////////////////////////////////////////////////
  //                    List of letters                                      //
  /////////////////////////////////////////////////////////////////////////////

    private String showList(String cgi, String pageStr,
                String cfgFile, Hashtable cfg){
    StringBuffer s = new StringBuffer("");
    // pageSize starts at 20 in case the configured value cannot be parsed, and readConfig normally
    // guarantees a positive number.
    int ix=0, ipg=1, pageSize=20;
    Vector lets;

        s.append(printHead(cfg));
        String pre1 = printTitle(cfg, s);        // somewhat nasty coding, it has side effects
        s.append(getStyle());       // more nasty coding

        // Without letters only the frame and footer are printed.
        lets  = (Vector)  cfg.get(LETTERS);
        if (lets != null   && lets.size() > 0){
            String sortOrder = (String)cfg.get(SORT);
            try{ // other parameters checked inside already
                ipg = Integer.parseInt(pageStr);
                // A bad page number resets ipg to 1, and so does a page-size parse failure,
                // because both share this try.
                pageSize = Integer.parseInt((String)cfg.get(PAGE_SIZE));
                }
              catch(Exception ee){ ipg = 1; }
            if (ipg <= 0) ipg = 1;
                                  // print a header
            String pre0 = "<font color=\"" +cfg.get(FGHEAD)+"\"";
            String strn;
            if ((strn = (String)  cfg.get(SIZE)) != null)
                pre0 = pre0 + " size=\""+strn+"\"";
            if ((strn = (String)  cfg.get(FACE)) != null)
                pre0 = pre0 + " face=\""+strn+"\"";
            pre0 = pre0 + ">";

            s.append("<table width=\"98%\" border=0 cellspacing=0>\n");
            s.append("<tr bgcolor=\""+cfg.get(BGHEAD)+"\">");
            s.append("<td nowrap>"+pre0+"<b>From</b>"+"</font></td>");
            s.append("<td nowrap>"+pre0+"<b>Date</b>"+"</font></td>");
            s.append("<td nowrap>"+pre0+"<b>Subject</b>"+"</font></td>");
            s.append("<td nowrap>"+pre0+"<b>Size</b>"+"</font></td>");
            s.append("</tr>\n");
                                  // print body of the list
            if (sortOrder.equals("1")){ // letters in file order
                // Page ipg shows indices (ipg-1)*pageSize up to ipg*pageSize-1. With 45 letters
                // and size 20, page 3 shows 40–44, and page 4 starts at 60 ≥ 45 so it resets to
                // page 1.
                if ((ipg-1)*pageSize >= lets.size()) ipg = 1;
                // Every cell links to the letter by its index in the parsed Vector, so a link
                // opens the same letter in either sort order.
                for (ix=(ipg-1)*pageSize; ix < lets.size() && ix < ipg*pageSize; ix++){
                    Letter ll = (Letter) lets.elementAt(ix);
                    s.append("<tr>"); // open table row
                    s.append("<td nowrap>"+pre1+"<a href=\""+cgi
                    +"?"+CONFIG+"="+cfgFile+"&"+ACTION+"="
                    +READ+"&"+PAGE+"="+ix+"\" title=\"Open letter\">"
                    +prepareString(ll.getFrom(), MAX_FROM)+"</a></font></td>");

                    s.append("<td nowrap>"+pre1+"<a href=\""+cgi
                    +"?"+CONFIG+"="+cfgFile+"&"+ACTION+"="
                    +READ+"&"+PAGE+"="+ix+"\" title=\"Open letter\">"
                    +prepareString(prepareDate(ll.getDate()))+"</a></font></td>");

                    s.append("<td nowrap>"+pre1+"<a href=\""+cgi
                    +"?"+CONFIG+"="+cfgFile+"&"+ACTION+"="
                    +READ+"&"+PAGE+"="+ix+"\" title=\"Open letter\">"
                    +prepareString(ll.getSubject(), MAX_SUBJ)+"</a></font></td>");

                    // The size is (last-first)/1024 plus 1 in integer math, so a 3000-byte letter
                    // shows 3K and even an empty one shows 1K.
                    s.append("<td nowrap>"+pre1+"<a href=\""+cgi
                    +"?"+CONFIG+"="+cfgFile+"&"+ACTION+"="
                    +READ+"&"+PAGE+"="+ix+"\" title=\"Open letter\">"
                    +(1+((ll.getLast()-ll.getFirst())/1024))+"K</a></font></td>");

                    s.append("</tr>\n");
                    }
                }
            else{ // letters in reverse file order
                // Reverse order puts the last letter at the top of page 1. With 45 letters and
                // size 20, page 1 is 44–25, page 2 is 24–5 and page 3 is 4–0. Page 4 starts at -16
                // and resets to 1.
                if (lets.size() - (ipg-1)*pageSize - 1 < 0) ipg = 1;
                for (ix=lets.size() - (ipg-1)*pageSize - 1; ix >= 0 && ix >= lets.size()-ipg*pageSize; ix--){
                    Letter ll = (Letter) lets.elementAt(ix);
                    s.append("<tr>"); // open table row
                    s.append("<td nowrap>"+pre1+"<a href=\""+cgi
                    +"?"+CONFIG+"="+cfgFile+"&"+ACTION+"="
                    +READ+"&"+PAGE+"="+ix+"\" title=\"Open letter\">"
                    +prepareString(ll.getFrom(), MAX_FROM)+"</a></font></td>");

                    s.append("<td nowrap>"+pre1+"<a href=\""+cgi
                    +"?"+CONFIG+"="+cfgFile+"&"+ACTION+"="
                    +READ+"&"+PAGE+"="+ix+"\" title=\"Open letter\">"
                    +prepareString(prepareDate(ll.getDate()))+"</a></font></td>");

                    s.append("<td nowrap>"+pre1+"<a href=\""+cgi
                    +"?"+CONFIG+"="+cfgFile+"&"+ACTION+"="
                    +READ+"&"+PAGE+"="+ix+"\" title=\"Open letter\">"
                    +prepareString(ll.getSubject(), MAX_SUBJ)+"</a></font></td>");

                    s.append("<td nowrap>"+pre1+"<a href=\""+cgi
                    +"?"+CONFIG+"="+cfgFile+"&"+ACTION+"="
                    +READ+"&"+PAGE+"="+ix+"\" title=\"Open letter\">"
                    +(1+((ll.getLast()-ll.getFirst())/1024))+"K</a></font></td>");

                    s.append("</tr>\n");
                    }
                } // else sorted by

            s.append("<tr>"); // open table row
            s.append("<td nowrap colspan=3>"+pre1+"&nbsp;"+"</font></td>");
            s.append("<td nowrap align=right>");
            s.append(pre1);
            // The previous link appears only past page 1, and the next link appears while letters
            // remain beyond ipg*pageSize. The test fits both orders because each page holds the
            // same count.
            if (ipg > 1){
                s.append("<a href=\""+cgi+"?"
                +CONFIG+"="+cfgFile+"&"+ACTION+"="+GET+"&"+PAGE+"="+(ipg-1)
                +"\">&lt;&lt;</a>&nbsp;&nbsp;");
                }
            if (lets.size() > ipg*pageSize){
                s.append("<a href=\""+cgi+"?"
                +CONFIG+"="+cfgFile+"&"+ACTION+"="+GET+"&"+PAGE+"="+(ipg+1)
                +"\">&gt;&gt;</a>"+"&nbsp;");
                }
            s.append("&nbsp;"); // avoid an empty last line
            s.append("</font></td>");
            s.append("</tr>\n"); // close table row

            s.append("</table>\n"); // close a table
            } // good letter
        s.append("<br><br>"+CPR+VERSION+NEWLINE);
        s.append("</font></body>\n");
        return s.toString();
    }

    /**
     * The style removes link underlines, since every cell in the list is a link.
     */
    private String getStyle(){ // to cover the whole table.
        return ("<style type=\"text/css\">\n a { text-decoration:none }\n</style>\n");
        }

  /////////////////////////////////////////////////////////////////////////////
  //                           Utilities                                     //
  /////////////////////////////////////////////////////////////////////////////
    private String errorMessage(String text){
    // Builds only an html wrapper around the text, with no head or body elements.
    StringBuffer s = new StringBuffer();
        s.append("<html>\n");
        s.append(text);
        s.append(NEWLINE+"</html>\n");
        return s.toString();
        }

    /**
     * The string is truncated before escaping, so entities do not count toward len. A 30-character
     * subject with len 50 is only escaped, while a 60-character one keeps 50 characters plus
     * "...".
     */
    private String prepareString(String in, int len){ // shorten a string, remove html
        if (in.length() <= len)  return prepareString(in);
        StringBuffer s = new StringBuffer();
        s.append(prepareString(in.substring(0, len)));
        s.append("...");
        return s.toString();
    }

    /**
     * The cut is at the first '+', or if there is none the first '-', and also drops the four
     * characters before it. A value ending in "10:15:00 +0200" thus ends in "10:15".
     */
    private String prepareDate(String s){ // remove part of a date
    int ix = 0;
        if ((ix = s.indexOf("+")) > 0) s = s.substring(0, ix-4).trim();
        else
            if ((ix = s.indexOf("-")) > 0) s = s.substring(0, ix-4).trim();
        return s;
    }

    /**
     * The title text from the config, which is defaulted when absent, is inserted without
     * escaping.
     */
    private String printHead(Hashtable cfg){ // package header file
    StringBuffer s = new StringBuffer("");
        s.append("<head>\n");
        s.append("<title>\n");
        s.append(cfg.get(TITLE));
        s.append("</title>\n");
        s.append("</head>\n");
        return s.toString();
    }
                // package title file, adjust data
    private String printTitle(Hashtable cfg, StringBuffer s){
    StringBuffer s1 = new StringBuffer();
    String strn, pre1, msg;

        s1.append("<font color=\""+cfg.get(FGCOLOR)+"\"");
        if ((strn = (String)  cfg.get(SIZE)) != null)
            s1.append(" size=\""+strn+"\"");
        if ((strn = (String)  cfg.get(FACE)) != null)
            s1.append(" face=\""+strn+"\"");
        s1.append(">");
        pre1 = s1.toString();

        // The font tag opened here stays open until the "</font></body>" the callers append at the
        // end.
        s.append("<body bgcolor=\""+cfg.get(BGCOLOR)+"\">\n"+pre1);
        s.append(NEWLINE);
        String fName;
        // The head file's lines are copied verbatim. Any failure reading it is silently skipped,
        // so part of the file may already be appended.
        if ((fName = (String)cfg.get(HEAD)) != null){
            try{
                BufferedReader bis = new BufferedReader(new InputStreamReader(
                    new FileInputStream(lookupFile(fName))));
                while ((msg = bis.readLine()) != null){
                    s.append(msg);
                    s.append(NEWLINE);
                    }
                bis.close();
                s.append("<br>\n");
                }
              catch(Exception ee){ ; }
            } // print header file
        String title = (String)cfg.get(TITLE);
        // TITLE is always set by readConfig, so title is never null here.
        if (title.length() > 0){
            s.append("<br><center><h2>"+title+"</h2></center>\n");
            } // print a title file
        s.append("<br><br>\n");
        return pre1;
        }

    /**
     * The id is the current milliseconds followed by HOW_LONG digits, each (int)(1+6*d) for d in
     * [0,1), so each digit is 1 to 6.
     */
    private String getId(){ // set up unique id of experimental nature
        String sessionId="";
        synchronized(SessionIdLock){ // prevent identical id when in a hurry
            long ll = System.currentTimeMillis();
            SecureRandom rr = new SecureRandom();
            sessionId = String.valueOf(ll);
            for (int ii=1; ii<=HOW_LONG; ii++){
                sessionId = sessionId
                            + (int)(1+HOW_LONG*rr.nextDouble());
                }
            }
        return sessionId;
        }

    public String getServletInfo() {
        return "A servlet reads Mbox files "+VERSION;
        }
  /////////////////////////////////////////////////////////////////////////////
  //                        Registration stuff                               //
  /////////////////////////////////////////////////////////////////////////////
    private void registerMbox(String fName, Hashtable cfg){ // just remember configuration
        // First registration wins: an existing entry for the name is kept and the new table is
        // dropped.
        synchronized(forLock){
            Hashtable cfg1;
            if ((cfg1 = (Hashtable)cfgs.get(fName)) != null)
                ; //return
            else
                cfgs.put(fName, cfg);
            }
        }

    /**
     * A cached entry is checked against the config file's stamp first, and a change there rereads
     * the whole config, which also reparses the mbox. Otherwise a change in the mbox stamp
     * reparses only the letters. Any exception, such as a missing stamp or a config outside the
     * root, returns null so doGet rebuilds.
     */
    private Hashtable getMboxHash(String fName){ // check if a file registered.
    Hashtable cfg1 = null;
        synchronized(forLock){
            cfg1 = (Hashtable)cfgs.get(fName);
            }
        if (cfg1 != null){ // check if it changed
          try{
            String strn;
            File fil;

            // For example, a stored EDITED of "1000" against a lastModified of 2000 triggers a
            // reload. If that reload fails, the old entry stays cached and null is returned.
            if (!(strn = (String)cfg1.get(EDITED)).equals((fil=lookupConfigFile(fName)).lastModified()+"")){
                cfg1 = new Hashtable();
                if (readConfig(fName, cfg1)){ // config changed, read it again
                    synchronized(forLock){
                        cfgs.remove(fName);
                        cfgs.put(fName, cfg1);
                        }
                    return cfg1;
                    }
                else return null;
                }
            // readMbox replaces LETTERS and EDITED1 in the cached table itself, so every request
            // sharing this table sees the new Vector.
            if (!(strn = (String)cfg1.get(EDITED1)).equals((fil=lookupFile((String)cfg1.get(DATA))).lastModified()+"")){
                readMbox((String)cfg1.get(DATA), cfg1);
                }
            return cfg1; // good one
          }
          catch(Exception ee){
            // The cached entry is left as it is, and doGet builds and tries to register a new
            // table.
            return null; // can not read it
            }
            } // expected configuration found in cache
        return cfg1;
        }

    /**
     * Returns the text after the first occurrence of pre, up to the next '&'. For example
     * "conf=a.cfg&pg=2" with "pg=" gives "2", and a missing key gives "".
     */
    private String getFromQuery(String query, String pre){
        if (query == null) return "";
        int ix;
        // The match is a plain substring search, so pre is found even where it ends a longer key.
        if ((ix = query.indexOf(pre)) < 0) return "";
        String out = query.substring(ix+pre.length());
        if ((ix = out.indexOf("&")) < 0) return out;
        return (out.substring(0, ix));
        }

    /**
     * Reads key=value lines, and a later duplicate key overwrites an earlier one. EDITED is
     * stamped only after the whole file is read, and false means the file could not be read at
     * all.
     */
    private boolean readConfig(String fName, Hashtable cfg1){
        boolean ok = true;
        try{
            BufferedReader rdr = new BufferedReader(new InputStreamReader(
                    new FileInputStream(lookupConfigFile(fName)) ));
            String ln, ln1;
            while ((ln=rdr.readLine()) != null){ // { get parameters
                if ((ln1 = ln.trim()).length() <= 0) continue;
                int ix = ln1.indexOf("=");
                // Skips lines starting with '#' or "//" and lines whose '=' is first or last. So
                // "page = 10" stores "page"→"10" while "title=" is ignored and later gets the
                // default.
                if (ix > 0 && ix < ln1.length() -1 && ln1.charAt(0) != '#'
                            && !ln1.startsWith("//")){ // skip comment lines
                    cfg1.put(ln1.substring(0, ix).trim(), ln1.substring(ix+1).trim());
                    }
                } // for parameters
            rdr.close();
            File fil;
            cfg1.put(EDITED, (fil=lookupConfigFile(fName)).lastModified()+"");
            }
          catch(Exception ee){ ok = false; }
        String strn;
        // Defaults are applied even after a read failure, so callers can rely on these keys always
        // being present.
        if ((strn = (String)  cfg1.get(BGCOLOR)) == null)
            cfg1.put(BGCOLOR, DEFBGCOLOR); // A good one
        if ((strn = (String)  cfg1.get(FGCOLOR)) == null)
            cfg1.put(FGCOLOR, DEFFGCOLOR); // A good one
        if ((strn = (String)  cfg1.get(BGHEAD)) == null)
            cfg1.put(BGHEAD, DEFBGHEAD); // A good one
        if ((strn = (String)  cfg1.get(FGHEAD)) == null)
            cfg1.put(FGHEAD, DEFFGHEAD); // A good one
        if ((strn = (String)  cfg1.get(HTML)) == null)
            cfg1.put(HTML, DEFHTML); // A good one

        if ((strn = (String)  cfg1.get(SORT)) == null)
            cfg1.put(SORT, DEFSORT); // A good one

        // A missing, non-numeric or non-positive page size becomes "20". For example "page=0" or
        // "page=x" both end up as "20".
        if ((strn = (String)  cfg1.get(PAGE_SIZE)) == null)
            cfg1.put(PAGE_SIZE, DEFAULT_PAGE);
            else{
                try{
                    if (Integer.parseInt(strn) <= 0){
                        cfg1.remove(PAGE_SIZE);
                        cfg1.put(PAGE_SIZE, DEFAULT_PAGE);
                        }
                    }
                  catch(Exception ee){
                    cfg1.remove(PAGE_SIZE);
                    cfg1.put(PAGE_SIZE, DEFAULT_PAGE);
                    }
                }

        if ((strn = (String)  cfg1.get(TITLE)) == null)
            cfg1.put(TITLE, DEFTITLE); // A good one
        // The mbox is parsed whenever a config is read, so the letters exist before the table is
        // registered.
        if ((strn = (String)  cfg1.get(DATA)) != null){
            readMbox(strn, cfg1);
            }
        return ok;
        }

    /**
     * Parses every letter of the data file into a fresh Vector and stores it with the file's
     * stamp.
     */
    private void readMbox(String mboxName, Hashtable cfg){
        Mbox mbox = new Mbox(lookupFile(mboxName).getPath());
        // LETTERS is removed first, so a failed open leaves no list and the pages show no letters.
        // EDITED1 then stays unset, which makes getMboxHash return null and forces a rebuild on
        // the next request.
        cfg.remove(LETTERS);
        if (!mbox.open()) return;
        Letter ll;
        Vector lets = new Vector();
        while ((ll = mbox.readLetter()) != null){
            lets.addElement(ll);
            }
        mbox.close();
        File fl; // remember mod time;
        // The stamp is stored only after a full parse, and LETTERS is stored last.
        cfg.put(EDITED1, (fl=lookupFile(mboxName)).lastModified()+"");
        cfg.put(LETTERS, lets); // data ready
        }

  // security related stuff
    private String prepareString(String s1){ // remove html, script etc
        StringBuffer sb = new StringBuffer();
        if (s1.length() == 0) return "";
        for (int ii=0; ii<s1.length(); ii++){
            char ch = s1.charAt(ii);
            if (ch == '>') sb.append("&gt;");
            else if (ch == '<') sb.append("&lt;");
            else if (ch == '&') sb.append("&amp;");
            else if (ch == '"') sb.append("&quot;");
            else sb.append(ch);
            }
        return sb.toString();
        }

  // just put breaks at end of lines: but take them out first
    private String lineBreaks(String s1){ // convert text to html
        String out="", rem = s1;
        int ix;
        if (s1 == null) return "";
        if (s1.length() == 0) return "";
        // Example on a "\n" platform: "a\n\nb" gives "a<br>" then "a<br><br>" and finally
        // "a<br><br>b". A trailing "a\n" gives "a<br>".
        while ((ix = rem.indexOf(NEWLINE)) >= 0){
            if (ix == 0){ // empty line
                out = out + "<br>";
                if (rem.equals(NEWLINE)) rem = "";
                else rem = rem.substring(ix+NEWLINE.length());
                }
             else{ // not at the start of a line
                out = out + rem.substring(0, ix) + "<br>";
                if (ix+NEWLINE.length() >= rem.length()) rem = "";
                else rem = rem.substring(ix+NEWLINE.length());
                }
            } // string processed
        return out + rem; // it may contain traling newline
        }

    /**
     * Resolves the name under the web application's real path, or the working directory if there
     * is none, then canonicalizes it. It throws IOException unless some parent of the result is
     * that base.
     */
    private File lookupConfigFile(String fName) throws IOException {
        String root = context.getRealPath("/");
        // Both sides are canonical so the equals test below compares resolved paths. For example
        // "cfg/box.cfg" passes, while "../x.cfg" lands outside the base and throws.
        File base = (root == null ? new File(".") : new File(root)).getCanonicalFile();
        File fil = new File(base, fName).getCanonicalFile();
        for (File p = fil.getParentFile(); p != null; p = p.getParentFile()){
            if (p.equals(base)) return fil;
            }
        throw new IOException("Configuration file not found: " + fName);
        }

    /**
     * Relative names are resolved under the web application's real path, and absolute names are
     * used unchanged. It is used for the mbox data file and the head file.
     */
    private File lookupFile(String fName){
        File fil = new File(fName);
        // With a null real path, the File(String, String) constructor treats the name as if it had
        // no parent.
        if (!fil.isAbsolute()){
            return (new File(context.getRealPath("/"), fName));
            }
        else{
            return fil;
            }
        }
}
