package com.ibm.bds.server;

import com.ibm.bds.core.Log;

import common.util.CGI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

public class BDSServlet extends HttpServlet
{
  public static final Class thisClass = BDSServlet.class;
  private ServletConfig  _config;
  private static Hashtable synchronizers = null;

  private boolean establishedLogFile = false;

  static {
    if (!isOS390()) note(thisClass,"static");
    synchronizers = new Hashtable();
  }

  public static boolean isOS390() {
    return System.getProperty("os.name").equals("OS/390");
 }

  private static void note(Class who, String reason) {
    Log.note(who, "" + Thread.currentThread().getName() + "\t" + reason);
  }

  private static void note(Class who, int level, String reason) {
    Log.note(who, level, "" + Thread.currentThread().getName() + "\t" + reason);
  }

  private static void note(Class who, String user, String reason) {
    Log.note(who, "" + Thread.currentThread().getName() + " [" + user + "] " + reason);
  }

  private static void note(Class who, int level, String user, String reason) {
    Log.note(who, level, "" + Thread.currentThread().getName() + " [" + user + "] " + reason);
  }

	/**
	 * Test to see if the servlet runs under servletrunner
	 */
	private boolean isUsingServletRunner() {
		boolean isServletRunner = false;
		ServletConfig cfg = getServletConfig();
		ServletContext ctx = cfg.getServletContext();
		String serverInfo = ctx.getServerInfo();
		if (serverInfo != null && serverInfo.indexOf("servletrunner")>=0)
			isServletRunner = true;

		return isServletRunner;
	}

	private String getRemoteUser(HttpServletRequest req) {
		if (isUsingServletRunner())
			return getServletConfig().getInitParameter("BDAUSER");
		else
			return req.getRemoteUser();
	}
	
	/**
	 * Get this servlet's properties
	 */
	public ServletConfig getServletConfig() {
		if (_config == null)
			_config = super.getServletConfig();
		return _config;
	}

	/**
	 * Initialize this servlet for service.
	 */
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
		_config = config;
		init();
		initLogFile();

		Properties sp = System.getProperties();
		Log.note(null,8,
			"System Properties Before ARE: -"+sp+"-");

		// pass servlet parameters to Systems properties
		Enumeration initParams = config.getInitParameterNames();
		while (initParams.hasMoreElements()) {
			String param = (String) initParams.nextElement();
			sp.put(param, config.getInitParameter (param));
			Log.note(null,8,"Property is:"+param);
			Log.note(null,8,
				"PropertyValue is:"+config.getInitParameter (param));
		}

		// pass servlet trace level parameter to System properties
		String servletTraceLevel = getTraceLevel();
		if (servletTraceLevel!=null) {
    		sp.put("SERVLET_TRACE_LEVEL",servletTraceLevel);
		    Log.getManager().setTraceLevel(servletTraceLevel);
			Log.note(null,8,
				"servlet trace level is:"+servletTraceLevel);
		}
		System.setProperties(sp);
		Log.note(null,8,
			"System Properties After ARE: -"+sp+"-");
	}

	public void init() throws ServletException
	{

	}

	/**
	 * Gets the trace level
	 * @return  the trace level or null if getting the trace level failed
	 */
	private String getTraceLevel() {
		String traceLevel;
		try {
			Properties p = BDSApplicationServer.getProperties();
			traceLevel = p.getProperty("SERVLET_TRACE_LEVEL");
		} catch (IOException e) {
			Log.ex(this, 8,"IO Exception while getting SERVLET_TRACE_LEVEL parameter", e);
			traceLevel = null;
		}
		return traceLevel;
	}

	/**
	 * Get the BDS Servlet log file and hook up stderr to it.
	 */
	private void initLogFile() {
		String dir = getLogDirectory();
		dir = dir + File.separator + "servlet.log";
		Log.note(thisClass,8,"init log file at: "+dir);
		try {
			PrintStream p = new PrintStream (new FileOutputStream(dir, true));
			System.setErr (p);
			Log.note(thisClass,8,"init log file succesful");
		} catch (IOException e) {
			Log.ex(thisClass,8,"Opening Servlet Log: ",e);
		}
	}

	private boolean debugging() {
		if (_config == null) return false;
		if (_config.getInitParameter("DEBUG") == null) return false;
		return true;
	}

	private static synchronized Object getUserSynchronizer(String userName) {
		// Off OS/390, return a non-unique synchronizer each time.
		if (! isOS390()) return new Object();

		// See if an object matching the user has already been created
		note(thisClass, "getUserSynchronizer('"+userName+"') enter");
		Synchronizer sync =(Synchronizer) synchronizers.get(userName);
		if (sync ==null) {
			sync = new Synchronizer(userName);
			synchronizers.put (userName, sync);
		}

		// Increment the users count
		sync.increment();
		note(thisClass, "getUserSynchronizer('"+userName+"') exit "+sync);
		return sync;
	}

	/**
	 * Used to decrement the count.
	 * If the count becomes zero, dispose of
	 * the synch object.
	 */
	private static synchronized void releaseUserSynchronizer(String userName) {
		note(thisClass, "releaseUserSynchronizer('"+userName+"') enter");
		Synchronizer sync = (userName == null) ? null : (Synchronizer) synchronizers.get(userName);
		if (sync != null) {
			sync.decrement();

			if (sync.isZero()) {
				note(thisClass, "Dumping "+sync);
				// remove this synchronizer from the pool
				synchronizers.remove(userName);
			}
		}
		note(thisClass, "releaseUserSynchronizer('"+userName+"') exit "+sync);
	}

	private static class Synchronizer {
		private int count;
		private String userName;

		public Synchronizer(String userName) {
			this.userName = userName;
		}

		public synchronized void increment() {
			note(thisClass, ""+this+".increment()");
			count++;
		}

		public synchronized void decrement() {
			note(thisClass, ""+this+".decrement()");
			count--;
		}

		public synchronized boolean isZero() {
			if (count > 0)
				return false;
			else
				return true;
		}

		public String toString() {
			return "Synchronizer('"+userName+"', "+count+")";
		}
	}

	/**
	 * Return a string describing the servlet.
	 */
	public String getServletInfo() {
		return ("A servlet that talks to an IM4RM application server.");
	}

	/**
	 * Extract the data from the posted request, hand it to the
	 * application server and return the result to the client
	 * as part of the response.
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
	 String remoteUser = req.getRemoteUser();
    note(thisClass, 128, remoteUser,"enter doPost() ......");
	  try {
      establishLogFile(remoteUser);

      note(null, remoteUser,"New POST Request to Servlet ......");
      Object timer = Log.stime(null,"doPost()");
      // Parse the request data and hand off to adapter
      getPage(makeCGI(req,
                        parsePostData(req.getContentLength(), req.getInputStream()),
                        getServletConfig()),
              resp);

      Log.etime(null,"doPost()",timer);
      note(null, remoteUser,"End of POST Request to Servlet ......");

	  } catch(Exception e) {
	      Log.ex(thisClass,8,"Servlet failed to handle POST Request.", e);
	  } finally {
      releaseUserSynchronizer(remoteUser);
	  }
	}

	/**
	 * Parse the input stream associated with a 'post' operation.
	 * Place the data into a hash table keyed by parameter name
	 * as is done with the HttpUtils parse method.
	 */
	private static Hashtable parsePostData(int size, ServletInputStream in) {

		Hashtable data = null;
		int i, n;

		// If there is no data, there is nothing to parse.
		 if (size <= 0) return null;

		byte rawData[];
		try {

			rawData = new byte[size];

			// Read data from stream into a raw byte array
			n = 0;
			while (n < size) {
				i = in.read(rawData, n, size - n);
				if (i <= 0) {
					return data;
				}  
				else
					n += i;
			}
		} catch (IOException e) {
		  return null;
		}

		String in_str = new String(rawData);

		Log.note(null, "POST Data: " + in_str);
		data = HttpUtils.parseQueryString(in_str);
		return data;
	}
  
	/**
	 * Handle a 'Get' operation.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
	 String remoteUser = req.getRemoteUser();
	 note(thisClass, 128, remoteUser,"enter doGet ...");
	 try {
      establishLogFile(remoteUser);

      note(null, remoteUser,"New GET Request to Servlet................");
      Object timer = Log.stime(null,"doGet()");

      String bds_trace_level = req.getParameter("servlet_trace_level");
      if (bds_trace_level!=null) {
          Log.note(null,8,"setting trace level to "+bds_trace_level);
          getPage(bds_trace_level,resp);
          Log.note(null,8,"set trace level done ");
      } else {
          String query = req.getQueryString();
          note(null, 128, remoteUser,"GET Query String: " + query);
    	  getPage(makeCGI(req, HttpUtils.parseQueryString(query == null ? "" : query), getServletConfig()), resp);
      }
      Log.etime(null,"doGet()",timer);
      note(null, remoteUser, "End of GET Request to Servlet ......");
    } catch (Exception e) {
	   Log.ex(thisClass,8,"Servlet Failed to handle GET Request.", e);
	} finally {
	  releaseUserSynchronizer(remoteUser);
	}
	}

	/**
	 * Given an HTTP request for an operation on a cgi-script,
	 * combine the request data with the servlet parameters
	 * and build a CGI (java version of env) object that holds
	 * the data.  This object is then passed to the server to
	 * give it the data for its necessary local env emulation.
	 */
	public static CGI makeCGI(HttpServletRequest req, Hashtable params, ServletConfig cfg) {

		CGI cgi = new CGI();
		Object value;
		String key;

		try {

			// Put all familiar cgi-form properties into the CGI instance first
			cgi.putPropertyValue("SCRIPT_NAME", req.getContextPath() + req.getServletPath());
			cgi.putPropertyValue("SERVER_NAME", req.getServerName());
			cgi.putPropertyValue("REMOTE_USER", req.getRemoteUser());
			cgi.putPropertyValue("SERVER_PORT", String.valueOf(req.getServerPort()));

			// Get the servlet's configuration parameters
			Enumeration initParams = cfg.getInitParameterNames();
			while (initParams.hasMoreElements()) {
				key = (String) initParams.nextElement();
				cgi.putPropertyValue (cgi.decode(key), cgi.decode(cfg.getInitParameter (key)));
			}
			Log.note(thisClass,"SERVER NAME IS " + cgi.getPropertyValue("SERVER_NAME"));

			// Allow the client to specify things like trace level and such on a per-tran basis;
			// the request still runs as the signed-in user (REMOTE_USER above)
			String traceLevel = req.getParameter("bda_trace_level");
			if (traceLevel != null) {
               cgi.putPropertyValue("BDAA_TRACE_LEVEL", traceLevel);
			   cgi.putPropertyValue("BDAA_TRACE_USER", req.getParameter("bda_trace_user"));
			}

			// Convert from the table of servlet-request parameters to the cgi equivalent,
			// skipping empty values.
			Enumeration paramKeys = params.keys();

			while(paramKeys.hasMoreElements() ) {

				key = (String) paramKeys.nextElement();

				value = params.get(key);

				// Values are either a string array or a string
				if (value.getClass().isArray()) {

					String []v = (String[])value;
					for (int i=0; i< v.length; i++) {
						if (v[i].length()>0) cgi.putVariableValue(
							key,
 							v[i]);
					}
				} else {

  					String val = (String)value;
  					if (val.length()>0) cgi.putVariableValue(key,val);
				}
			}
		}
		catch (Exception e) {
			Log.ex(thisClass,8,"Failed while creating CGI Object",e);
		}
		
		cgi.dump(System.err);
		
		return cgi;
	}

	private static void noteMemory(String label) {
		Runtime r = Runtime.getRuntime();
		note(thisClass, label + " total: " + r.totalMemory() + " free: " + r.freeMemory());
	}

	/**
	 * Set the servlet trace level and return a page confirming it.
	 * @param traceLevel  the new trace level
	 * @param resp  the response to write the page to
	 * @exception IOException
	 */

	private void getPage(String traceLevel, HttpServletResponse resp)
	   throws IOException {

		String html = null;

		Log.getManager().setTraceLevel(traceLevel);

		// escape the request value before echoing it into the page
		String shownLevel = String.valueOf(traceLevel)
			.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");

		html = "<HTML><HEAD><TITLE>Set Servlet Trace Level</TITLE></HEAD>\n"+
	     "<BODY>\n"+
	     "<H1>Set Servlet Trace Level </H1>\n"+
	     "<P>The Servlet Trace Level is set to "+shownLevel+"</P>\n"+
         "</BODY></HTML>\n";

		  finalizePage(html, resp);
    }   
	
	/**
	 * Pass the CGI object to the Dispatcher adapter on the user's
	 * BDS application server and return the resulting page to the
	 * client.  A reply with at most one line break is the name of
	 * a file holding the page; that file is read and deleted.
	 * If no page comes back, the error page is returned instead.
	 */
	private void getPage(CGI cgi, HttpServletResponse resp)
	   throws ServletException, IOException {

		noteMemory("getPage() entry");
		String adapter = "Dispatcher";
		cgi.putVariableValue("classname", adapter);

		String html = null;
		String serverName = cgi.getPropertyValue("SERVER_NAME");
		String bdsApp = "";
		String remoteUser = cgi.getPropertyValue("REMOTE_USER");
		String name = setErrorPageFilename(cgi,remoteUser);
		bdsApp = BDSServerManager.getServerName(remoteUser);
		String[] args = {};

		String filename = null;
		try {
			    html = new BDSClient().getPage(remoteUser,
						 					   serverName,
						 					   bdsApp,
         			  	 					   adapter,
				               				   cgi,
      					     				   args);

		} catch (Exception e ){

			Log.ex(thisClass,8,"Error in getPage()",e);
		}

		if (html == null) {
			note(thisClass,remoteUser, "doGet() page == null");
			html = getFile(name);
		} else {

			// If a single lf then filename else html so grab
			// and dont forget to delete the file!
			if (html.indexOf('\n') == html.lastIndexOf('\n')) {

				filename = html;
				html = getFile(filename);
				// delete file
				deleteFile(filename);
			}
		}

		// On an empty page, log it and return the error page instead
		if (html.trim().length() == 0) {

			note(thisClass,128, remoteUser, "Empty Page Error: filename =" + filename);
			note(thisClass,128, remoteUser, "Empty Page Error: returning error page ="+name);
			html = getFile(name);
		}

		deleteFile(name);
		finalizePage(html, resp);
    }

	/**
	 * @param html
	 * @param resp
	 * @throws IOException
	 */
	private void finalizePage(String html, HttpServletResponse resp)
		throws IOException {
		// Set the mime type and the html response
		String[] typeBits = getContentType(html);
		resp.setContentType(typeBits[0]);

		// Now return the page to the client
		PrintWriter handler = new PrintWriter(resp.getOutputStream());
		handler.println(typeBits[1]);
		handler.flush();
		handler.close();

		// Now recover immediately
		note(thisClass, "Page Content Type: " + typeBits[0]);
		noteMemory("getPage() exit");
		Runtime.getRuntime().runFinalization();
		Runtime.getRuntime().gc();
		noteMemory("getPage() cleanup");
	}

	/**
	 * Split the page into its content type, taken from a
	 * 'Content-type: ' line ending in '\n', and the rest of the page.
	 * If no 'content type' could be found, then default
	 * to being a 'text/html' page instead.
	 * @param page - contents which MUST include this (if desired)
	 */
	public static String[] getContentType(String page) {
		String header = "Content-type: ";
		int j = page.indexOf(header);
		int k = page.indexOf("\n",j + header.length());
		String type = "text/html";
		if (j >= 0 && k >= 0) {

			type = page.substring(j + header.length(),k).trim();
			note(thisClass,"Content-type: " + type);
		}

		return new String[] {type, (j >= 0 && k >= 0) ? page.substring(k + 1) : page};
	}

	/**
	 * Get the Servlet-specific log directory
	 */
	private String getLogDirectory() {
		return getServletConfig().getInitParameter("BDALOGDIR");
	}

	/**
	 * Hook stderr up to the servlet.log file in the log directory.
	 * If the log file already exists, simply forget about it.
	 */
	private void establishLogFile(String remoteUser) {
		String dirPath =  getLogDirectory();
		String filePath = dirPath + File.separator + "servlet.log";
		File file = new File(filePath);

		if (file.exists())
			note(thisClass, remoteUser,"servlet log file already exists");
		else {
			try {
				note(thisClass, 32, remoteUser,"establishing the servlet log file");
				PrintStream p = new PrintStream (new FileOutputStream(dirPath + File.separator + "servlet.log", true));
				System.setErr (p);
			} catch (IOException e) {
				Log.ex(thisClass,8,"Error in opening Servlet Log: ",e);
			}
		}
	}

	/**
	 * Create the error page file for the user and store its name
	 * in the ERROR_PAGE property of the CGI object
	 * @param cgi  Must be initialised
	 * @return The filename you set (which must be deleted when done with it)
	 */
	private String setErrorPageFilename(CGI cgi,String remoteUser) {

		String name = null;

		try {

			name = getPageFile(getLogDirectory() + File.separator + ("error-" + remoteUser).replace(File.separatorChar, '_'));
			cgi.putPropertyValue("ERROR_PAGE", name);
			note(thisClass,remoteUser,"setErrorPageFilename() => " + name);
		} catch (Exception e) {

			Log.ex(thisClass,256,"setErrorPageFilename()",e);
		}

		return name;
	}

	/**
	 * Return a potentially very long file in a single string.
	 * @param filename
	 */
	private static String getFile(String filename) {

		Log.entry(thisClass,"getFile(\"" + filename + "\")");
		String temp = new String();
		int count = 0;

		try {

			BufferedReader html = new BufferedReader(new InputStreamReader(new FileInputStream(filename)));
			String buffer = html.readLine();
			while (buffer != null) {
				temp += buffer;
				temp += "\n";
				buffer = html.readLine();
				count++;
			}
			html.close();
		} catch (IOException e ) {

			Log.ex(thisClass,8,"Reading page '" + filename + "'.", e);
		}

		Log.exit(thisClass,"getFile(\"" + filename + "\") => " + count + " lines");
		return temp;
	}

	/**
	 * Delete the given file, noting a failure.
	 */
	private static void deleteFile(String filename) {

		note(thisClass,"deleteFile(\"" + filename + "\")");
		File temp = new File(filename);
		if (temp.delete() == false)
			note(thisClass, 8,"deleteFile(\""+filename+"\") failed");
	}

	/**
	 * Get an empty 'temp' file based on passed name, appending
	 * increasing numbers until a filename is found that doesn't exist.
	 */
	private static synchronized String getPageFile(String filePrefix) {

		// find unused filename
		String name;
		int count = 0;
		File probe;
		FileOutputStream tempfile;
		do {

			name = filePrefix + "." + count++;
			probe = new File(name);
		} while (probe.exists() == true);

		note(thisClass,"getPageFile() => " + name);
		try {

			tempfile = new FileOutputStream(name);
			tempfile.close();
		} catch (IOException e ) {

			String message = "Attempting to mktemp '" + name +"'.";
			Log.ex(thisClass,8,message, e);
			throw new RuntimeException(message + ' ' + e);
		}

		return name;
	}
        
}
