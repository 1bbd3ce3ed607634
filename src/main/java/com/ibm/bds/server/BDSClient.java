package com.ibm.bds.server;

import com.ibm.bds.core.Log;

import common.util.CGI;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * The servlet's side of a request: hands it to the user's application server.
 */
public class BDSClient {
    /**
     * The page from the application server <tt>appServerName</tt>; when no server answers,
     * writes an error page into the file named by the CGI property ERROR_PAGE and returns null.
     */
    public String getPage(String user, String host, String appServerName, String adapter,
                          CGI cgi, String[] args) {
        String why;
        try {
            Server server = BDSServer.lookup(host, appServerName);
            if (server != null) {
                return ((ApplicationServer) server).getPage(adapter, cgi, args);
            }
            why = appServerName + " is not running.";
        } catch (Exception ex) {
            Log.ex(this, 8, "getPage for " + user + " from " + appServerName, ex);
            why = ex.toString();
        }
        Log.err(this, user + ": " + why);
        try {
            PrintStream page = new PrintStream(new FileOutputStream(cgi.getPropertyValue("ERROR_PAGE")));
            page.print("Content-type: text/html\n\n<HTML><HEAD><TITLE>Server not available</TITLE></HEAD><BODY>\n"
                + "<H1>Server not available</H1>\n<P>No page for user " + user + ": "
                + why.replace("&", "&amp;").replace("<", "&lt;")
                + "</P>\n<P>Ask the administrator to start the application server " + appServerName
                + ".</P></BODY></HTML>\n");
            page.close();
        } catch (IOException ex) {
            Log.ex(this, 8, "writing the error page", ex);
        }
        return null;
    }
}
