/*
 * Talks to a media box over HTTP at the app's local IP, under the /dav prefix, and keeps what it
 * learns in public fields. Status, system info and movie info arrive as plist XML in reply to POST
 * queries. One shared pull parser walks each reply: the reader loop sets name and text for each
 * tag, and the ReadKey helpers pull the value element that follows a matching key. Playback
 * commands add a cmd query to the last status path, send it through SendQueryBasic and only log
 * the reply code. Directory listings go over WebDAV, and each entry found is handed to app.ba as a
 * FileSpec.
 */
package info.backx.xtreamertvutility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;
import org.apache.webdav.lib.WebdavResource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the last known state of the box reached over HTTP at the app's local IP under /dav. The
 * XML readers share the parser, name and text fields, so they are synchronized: one read at a time.
 */
public class SystemStatus {

	XtreamerTVApplication app;

	/**
	 * Three floats filled by ReadKey3Real from a key's nested dict, in the order ReadSystemStatus
	 * asks for them: v1 from start, v2 from end, v3 from current. A slot stays null when its
	 * element is absent.
	 */
	public class Real3 {
		Float v1, v2, v3; 
	}
	/**
	 * Replaced as a whole by each status read that carries the key, and left as is when a reply
	 * lacks it.
	 */
	Real3 volume;
	Real3 seek;

	public class Integer2 {
		int v1, v2;
	}
	Integer2 audio;
	Integer2 subtitle;
	
	/**
	 * Put in front of every box path in the request URLs, so a status path /x.mkv is addressed as
	 * /dav/x.mkv.
	 */
	private static final String pathprefix = "/dav";
	
	private static final String systemstatus = "/system/status";
	public static final String systeminfo = "/system/info";

	/**
	 * Playback path from the latest status reply. Play, Pause, Stop, TimeShift, TimeSeek,
	 * SetVolume and the no-argument QueryMovieProps all address it, so QuerySystemStatus must have
	 * filled it first.
	 */
	public String path;
	public String mode;
	public String CurrentDirectory;
	/**
	 * Filled by QueryMovieProps and read by QueryPoster for its artwork path.
	 */
	public FileSpec CurrentMovie;
	
    public String FirmwareVersion;
    public String UserID;
    public String BoxName;
    public String LocalAddress;
    public String Gateway;
    public String Netmask;
    public String DNS;
    public String Model;
    public String ID;
    public String PublicAddress;

	/**
	 * Parsing cursor shared by the Read methods and the ReadKey helpers. Each reader loop sets
	 * name to the current start tag and text to its first text child; the helpers read those
	 * fields and advance parser themselves. Because these fields are shared, the readers are
	 * synchronized.
	 */
	private XmlPullParser parser;
	private String text;
	private String name;
	private static final String tag = "XtreamerTV SystemStatus";
	/**
	 * Set after the first successful info request, so QuerySystemInfo asks only once per instance.
	 */
	private boolean SystemInfoQueried;
	public boolean seekable;


	/**
	 * Starts with an empty CurrentMovie, so QueryPoster and QueryMovieProps never see it null, and
	 * with system info not yet queried.
	 */
	public SystemStatus(XtreamerTVApplication app) {
		super();
		this.app = app;
		CurrentMovie = new FileSpec();
		SystemInfoQueried = false;
	}
	
	/**
	 * Refreshes CurrentMovie from the path reported by the last status query.
	 */
	public void QueryMovieProps() {
		QueryMovieProps(CurrentMovie, path);
	}

	/**
	 * Percent-encodes only space, [, ], ( and ) and copies every other character, so ?, &, = and +
	 * pass through. Example: /dav/A Film (2001).mkv?cmd=info becomes
	 * /dav/A%20Film%20%282001%29.mkv?cmd=info. Since % is never rewritten, encoding twice gives
	 * the same string.
	 */
	private String encodeUrl(String url) {
		
		String result = "";
		char c;
		
		for (int i = 0; i < url.length(); i++)
			
			if ((c = url.charAt(i)) == ' ')
				result += "%20";  // url encoding 
			else
				if (c == '[')
					result += "%5B";  // url encoding
			else
				if (c == ']')
					result += "%5D";  // url encoding 	
			else 
				if (c == '(')
					result += "%28";  // url encoding 	
			else 
				if (c == ')')
					result += "%29";  // url encoding	
				else
					result += c;
			
		return result;
	}

	/**
	 * Asks the box to play movie.filename from its resume point and returns whether a request got
	 * through. Any failure, including a reply above 299 (SendQueryBasic throws on those), leads to
	 * one more try after 800 ms. The method returns false when that retry also fails.
	 */
	public boolean PlayMovie(FileSpec movie)
	{
		int rc;
		String urls;
		
		try
		{
			urls = pathprefix + movie.filename + "?cmd=play&speed=1&offset=resume";
			urls = encodeUrl(urls);
			rc = SendQueryBasic("POST", urls, null).getResponseCode();
			Log.e(tag, "PlayMovie (" + urls + ") ... feedback " + rc);
			if (rc > 299) return false;
		} catch (Exception e) 
		{
			e.printStackTrace();
			
			// give it a 2nd try after a short while....
			SystemClock.sleep(800);
			try
			{
				urls = pathprefix + movie.filename + "?cmd=play&speed=1&offset=resume";
				urls = encodeUrl(urls);
				rc = SendQueryBasic("POST", urls, null).getResponseCode();
				Log.e(tag, "PlayMovie retry (" + urls + ") ... feedback " + rc);
				if (rc > 299) return false;
			} catch (Exception e1) 
			{
				e1.printStackTrace();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Posts ?cmd=info for filename and lets ReadMovieProps copy title, artwork and imdbid into
	 * movie; only keys present in the reply overwrite fields. A failed request gets one retry, and
	 * a second failure is only logged, leaving movie with its earlier values.
	 */
	public void QueryMovieProps(FileSpec movie, String filename) {
		
		String urls;
		urls = pathprefix + filename + "?cmd=info";
		try
		{
			urls = encodeUrl(urls);
			ReadMovieProps(movie, SendQuery("POST", urls));   // url encoding 
		} catch (Exception e) {
			// retry once
			try 
			{
				// Encoding again leaves urls unchanged, since encodeUrl never touches % or the
				// codes it wrote.
				urls = encodeUrl(urls);
				ReadMovieProps(movie, SendQuery("POST", urls));   // url encoding 
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
		}
	}
	
	/*
	 *   Title query:
	 *   		/dav/<file>?cmd=info
	 *  
	 *   Poster: 
	 *   		/dav/<artwork>
	 */
	
	private synchronized void ReadMovieProps(FileSpec movie, InputStreamReader isr) {
		
		// Parses the plist reply to an info query and closes isr in every case. An XML or I/O
		// error ends the parse early but keeps the fields already set.
		try {
			parser = Xml.newPullParser();
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    parser.setInput(isr);
		    parser.nextTag();
		    // A reply whose root is not plist fails here and sets nothing.
		    parser.require(XmlPullParser.START_TAG, null, "plist");

		    while (parser.next() != XmlPullParser.END_DOCUMENT) {
		    	if (parser.getEventType() != XmlPullParser.START_TAG) {
		            continue;
		        }

		    	// Nested dict tags carry no value, so the loop just moves into them. For any other
		    	// tag, name holds the tag and text its first text child: <key>title</key> gives
		    	// name key and text title. A value tag such as <string> leaves name unmatched for
		    	// the helpers.
		    	name = parser.getName();
		    	if (name.equals("dict")) continue;
		    	
		    	// Starts by looking for the entry tag
		        parser.next();
		        text = null;
		        if (parser.getEventType() == XmlPullParser.TEXT)
		        	text = parser.getText();

		        String t;
		        
		        // look for all steering words separately, to avoid 
		        // having to worry about the order the server sends them!
		        
		        if ((t = ReadKeyString("title", "string")) != null)
		        	movie.title = t;
		        if ((t = ReadKeyString("artwork", "string")) != null)
		        	movie.artwork = t;
		        if ((t = ReadKeyString("imdbid", "string")) != null)
		        	movie.imdbid = t;
 		    }
		    
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		  	try {
		    	isr.close();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
	}

	/**
	 * Play, Pause and Stop each post one cmd for the current path and only log the reply code,
	 * where -1 means the request failed or was answered above 299. Callers get no result.
	 */
	public void Play() {
		
		int rc;
		
		String urls = pathprefix + path + "?cmd=play&speed=1&offset=resume";
		
		try {
			urls = encodeUrl(urls);   // url encoding 
			rc = SendQueryBasic("POST", urls, null).getResponseCode();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			rc = -1;
		}
		Log.e(tag, "Play : rc = " + rc);
	}

	public void Pause() {
		
		int rc;
		
		String urls = pathprefix + path + "?cmd=pause";
		
		try {
			urls = encodeUrl(urls);   // url encoding 
			rc = SendQueryBasic("POST", urls, null).getResponseCode();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			rc = -1;
		}
		Log.e(tag, "Pause : rc = " + rc);
	}

	public void Stop() {
		
		int rc;
		
		String urls = pathprefix + path + "?cmd=stop";
		
		try
		{
			urls = encodeUrl(urls);   // url encoding 
			rc = SendQueryBasic("POST", urls, null).getResponseCode();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			rc = -1;
		}
		Log.e(tag, "Stop : rc = " + rc);
	}
	
	/**
	 * Refreshes path, mode, seek and volume from /system/status. Failures are logged and leave
	 * earlier values in place.
	 */
	public void QuerySystemStatus() {
		try {
			ReadSystemStatus(SendQuery("POST", systemstatus));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// some communication failure
			e.printStackTrace();
		}
	}

	/**
	 * The flag is set whenever the request succeeds, since ReadSystemInfo handles its own parse
	 * errors. Only a failed request leaves it false, so a later call tries again.
	 */
	public void QuerySystemInfo() {
		
		if (SystemInfoQueried) return;

		try {
			ReadSystemInfo(SendQuery("POST", systeminfo));
			SystemInfoQueried = true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			// some communication failure
			e.printStackTrace();
		}
	}

	public HttpURLConnection SendQueryBasic(String method, String post, String hostip) throws IOException, Exception {
		
		String localip, url;
    	HttpURLConnection urlc;

    	Log.e(tag, "SendQueryBasic(" + post + ")");
		
    	if (hostip == null)
    		localip = app.getLocalIP();
    	else
    		localip = hostip;
		
		try {
			url = "http://" + localip + post;
			
			// Get connection and writer
	    	urlc = (HttpURLConnection)new URL(url).openConnection();
	
			if (! method.equalsIgnoreCase("GET")) urlc.setDoOutput(true);
			urlc.setRequestMethod(method);
			// A declared length of 0 matches the empty body; nothing is ever written to the
			// output. A GET has no body to declare (the JDK's connection refuses it).
			if (! method.equalsIgnoreCase("GET")) urlc.setFixedLengthStreamingMode(0);

			int rc = urlc.getResponseCode();
	    	if (rc > 299)
	    		throw new Exception(urlc.getResponseMessage());
	    	return urlc;

		} catch (Exception e) 
		{
			throw e;
		}
	}

	/**
	 * Sends the query and wraps the reply body in a reader with the platform default charset. The
	 * Read method that receives it closes it.
	 */
	private InputStreamReader SendQuery(String method, String post) throws IOException, Exception {
		
    	HttpURLConnection urlc;

		urlc = SendQueryBasic(method, post, null);
    	
	    // extract the returned xml doc
	    return new InputStreamReader(urlc.getInputStream());
	}

	/**
	 * Walks the reply the same way as ReadMovieProps, here copying the path and mode strings and
	 * the seek and volume triples. The status key itself matches nothing, so the loop steps into
	 * its dict and meets seek and volume as ordinary keys.
	 */
	public synchronized void ReadSystemStatus(InputStreamReader isr) {
		
		/*
		 * returned message: 
		<!DOCTYPE plist PUBLIC "-//Apple Computer//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
		<plist version="1.0">
		<dict>
			<key>path</key>
				<string>/tmp/xbmc/userdata/Thumbnails/Video/4/47b680413d21763b71ca5f4ab713fb24.jpg</string>
			<key>mode</key>
				<string>play</string>
			<key>status</key>
			<dict>
				<key>seek</key>
				<dict>
					<key>start</key>
					<real>0</real>
					<key>end</key>
					<real>522</real>
					<key>current</key>
					<real>520.36126089096069</real>
				</dict>
				<key>volume</key>
				<dict>
					<key>start</key>
					<real>0</real>
					<key>end</key>
					<real>100</real>
					<key>current</key>
					<real>100</real>
				</dict>
				<key>audio</key>
				<dict>
					<key>current</key>
					<integer>0</integer>
				</dict>
				<key>subtitle</key>
				<dict>
					<key>current</key>
					<integer>65535</integer>
				</dict>
			</dict>
		</dict>
		</plist>
		*/
		
		try {
			parser = Xml.newPullParser();
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    parser.setInput(isr);
		    parser.nextTag();
		    parser.require(XmlPullParser.START_TAG, null, "plist");

		    while (parser.next() != XmlPullParser.END_DOCUMENT) {
		    	if (parser.getEventType() != XmlPullParser.START_TAG) {
		            continue;
		        }

		    	name = parser.getName();
		    	if (name.equals("dict")) continue;
		    	
		    	// Starts by looking for the entry tag
		        parser.next();
		        text = null;
		        if (parser.getEventType() == XmlPullParser.TEXT)
		        	text = parser.getText();

		        String t;
		        Real3 r3;
		        
		        // look for all steering words separately, to avoid 
		        // having to worry about the order the server sends them!
		        
		        if ((t = ReadKeyString("path", "string")) != null)
		        	path = t;
		        if ((t = ReadKeyString("mode", "string")) != null)
		        	mode = t;
		        if ((r3 = ReadKey3Real("seek", "start", "end", "current")) != null)
		        	seek = r3;
		        if ((r3 = ReadKey3Real("volume", "start", "end", "current")) != null)
		        	volume = r3;
 		    }
		    
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		  	try {
		    	isr.close();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
		
	}
	
	/**
	 * When the current key's text equals keyname, reads the dict that follows up to its first end
	 * dict tag and returns the three reals; otherwise returns null. Each inner key whose text
	 * equals one of the element names raises a flag, and the next real is stored in that name's
	 * slot. For seek with start 0, end 522 and current 520.36 this gives v1 = 0, v2 = 522, v3 =
	 * 520.36. Reals after other keys are ignored, and text ends up holding the last inner key.
	 */
	private Real3 ReadKey3Real(String keyname, String elementname1, 
												String elementname2, 
												String elementname3) throws XmlPullParserException, IOException {
		Real3 r3 = null;
		
        if (name.equals("key")) {
        	if (text != null) {
        		if (text.equals(keyname)) {
        			r3  = new Real3();
        			// Moves from the key's text to its end tag, so the loop below starts just
        			// before the value dict.
        			parser.next();
        			boolean flag_n1 = false;
        			boolean flag_n2 = false;
        			boolean flag_n3 = false;
        			
        			// read the nested dict up to its end tag
        			while ((parser.next() != XmlPullParser.END_TAG) || (! parser.getName().equals("dict"))) {
        			
        				// End tags of key and real are skipped here; the opening dict and
        				// whitespace text fall through both checks below.
        				if (parser.getEventType() == XmlPullParser.END_TAG) continue;
        				
        				if (parser.getEventType() != XmlPullParser.TEXT)
           					if (parser.getName().equals("key")) {
        					
           						parser.next();
           						text = parser.getText();
           						if (text.equals(elementname1)) {
           							flag_n1 = true;
           							continue;
           						} else if (text.equals(elementname2)) {
           	        				flag_n2 = true;
           							continue;
           						} else if (text.equals(elementname3)) {
           	        				flag_n3 = true;
           							continue;
           						}
           					}
        				
        				if (parser.getEventType() != XmlPullParser.TEXT)
        					if (parser.getName().equals("real")) {
        						parser.next();
        						text = parser.getText();
        						if (flag_n1) {
        							r3.v1 = Float.valueOf(text);
        							flag_n1 = false;
        							continue;
        						} else if (flag_n2) {
        	        				r3.v2= Float.valueOf(text);
        	        				flag_n2 = false;
        							continue;
        						} else if (flag_n3) {
        	        				r3.v3= Float.valueOf(text);
        	        				flag_n3 = false;
        							continue;
        						}
        					}		
        			}
       			}
        	}
        }
        
        return r3;
	}


	/**
	 * When the current key's text equals keyname, steps past the end of the key, any whitespace
	 * and the elementname start tag, and returns that element's text, leaving the parser on its
	 * end tag. Otherwise it returns null and does not move the parser. Each require throws
	 * XmlPullParserException if the layout differs, which ends the caller's whole read.
	 */
	private String ReadKeyString(String keyname, String elementname) throws XmlPullParserException, IOException {
		String sresult = null;
		
        if (name.equals("key")) {
        	if (text != null) {
        		if (text.equals(keyname)) {
        			parser.next();
        			parser.require(XmlPullParser.END_TAG, null, "key");
        			parser.next();
        			// Skips the whitespace between the key's end tag and the value tag; only one
        			// text event is expected there.
        			if (parser.getEventType() == XmlPullParser.TEXT) parser.next();
					parser.require(XmlPullParser.START_TAG, null, elementname);
					parser.next();
					if (parser.getEventType() == XmlPullParser.TEXT)
						sresult = parser.getText();
					
					parser.next();
					parser.require(XmlPullParser.END_TAG, null, elementname);        			
       			}
        	}
        }
        
        return sresult;
	}
	
	/**
	 * Works like ReadKeyString but expects an array between the key and the elements, and returns
	 * only the first element's text. For a DNS array with two entries, only the first is kept.
	 */
	private String ReadKeyStringArray(String keyname, String elementname) throws XmlPullParserException, IOException {
		String sresult = null;
		
        if (name.equals("key")) {
        	if (text != null) {
        		if (text.equals(keyname)) {
        			parser.next();
        			parser.require(XmlPullParser.END_TAG, null, "key");
        			parser.next();
        			if (parser.getEventType() == XmlPullParser.TEXT) parser.next();
					parser.require(XmlPullParser.START_TAG, null, "array");
        			parser.next();
        			if (parser.getEventType() == XmlPullParser.TEXT) parser.next();
					parser.require(XmlPullParser.START_TAG, null, elementname);
					parser.next();
					if (parser.getEventType() == XmlPullParser.TEXT)
						sresult = parser.getText();
					
					parser.next();
					parser.require(XmlPullParser.END_TAG, null, elementname);        			
       			}
        	}
        }
        
        return sresult;
	}
	
	/**
	 * Walks the /system/info plist the same way as ReadMovieProps, copying each listed key into
	 * its field. DNS goes through ReadKeyStringArray because its value sits in an array.
	 */
	public synchronized void ReadSystemInfo(InputStreamReader isr) {
		
		/*
		 * returned message: 
		 * 
		<!DOCTYPE plist PUBLIC "-//Apple Computer//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
		<plist version="1.0">
		<dict>
			<key>FirmwareVersion</key>
				<string></string>
			<key>UserID</key>
				<string></string>
			<key>BoxName</key>
				<string>XtreamerTV</string>
			<key>LocalAddress</key>
				<string></string>
			<key>Gateway</key>
				<string></string>
			<key>Netmask</key>
				<string></string>
			<key>DNS</key>
				<array>
				<string></string>
				</array>
			<key>ID</key>
				<string></string>
			<key>Model</key>
				<string></string>
			<key>PublicAddress</key>
				<string></string>
		</dict>
		</plist>
		*/
		
		try {
			parser = Xml.newPullParser();
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    parser.setInput(isr);
		    parser.nextTag();
		    parser.require(XmlPullParser.START_TAG, null, "plist");

		    while (parser.next() != XmlPullParser.END_DOCUMENT) {
		    	if (parser.getEventType() != XmlPullParser.START_TAG) {
		            continue;
		        }

		    	name = parser.getName();
		    	if (name.equals("dict")) continue;
		    	
		    	// Starts by looking for the entry tag
		        parser.next();
		        text = null;
		        if (parser.getEventType() == XmlPullParser.TEXT)
		        	text = parser.getText();

		        String t;
		        
		        // look for all steering words separately, to avoid 
		        // having to worry about the order the server sends them!
		        
		        if ((t = ReadKeyString("Model", "string")) != null)
		        	Model = t;
		        if ((t = ReadKeyString("ID", "string")) != null)
		        	ID = t;
		        if ((t = ReadKeyString("FirmwareVersion", "string")) != null)
		        	FirmwareVersion = t;
		        if ((t = ReadKeyString("UserID", "string")) != null)
		        	UserID = t;
		        if ((t = ReadKeyString("BoxName", "string")) != null)
		        	BoxName = t;
		        if ((t = ReadKeyString("LocalAddress", "string")) != null)
		        	LocalAddress = t;
		        if ((t = ReadKeyString("Netmask", "string")) != null)
		        	Netmask = t;
		        if ((t = ReadKeyString("Gateway", "string")) != null)
		        	Gateway = t;
		        if ((t = ReadKeyStringArray("DNS", "string")) != null)
		        	DNS = t;
		        if ((t = ReadKeyString("PublicAddress", "string")) != null)
		        	PublicAddress = t;
 		    }
		    
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
		  	try {
		    	isr.close();
		    } catch (IOException e) {
		    	e.printStackTrace();
		    }
		}
		
	}

	/**
	 * Seeks relative to the current position by n, with the sign written into the offset: n = -30
	 * gives offset=-30, n = 30 gives offset=+30, and 0 is sent as +0. Only the reply code is
	 * logged.
	 */
	public void TimeShift(int n) {
		
		int rc;
		String urls;

		if (n < 0)
			urls = pathprefix + path + "?cmd=seek&offset=" + n;
		else
			urls = pathprefix + path + "?cmd=seek&offset=+" + n;
		
		try {
			urls = encodeUrl(urls);   // url encoding 
			rc = SendQueryBasic("POST", urls, null).getResponseCode();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			rc = -1;
		}

		Log.e(tag, "TimeShift(" + n + ") => rc " + rc);
	}


	/**
	 * Sends n with no added sign, so 30 goes out as offset=30 where TimeShift would send +30. Only
	 * the reply code is logged.
	 */
	public void TimeSeek(int n) {
		
		int rc;
		String urls;

		urls = pathprefix + path + "?cmd=seek&offset=" + n;

		try {
			urls = encodeUrl(urls);   // url encoding 
			rc = SendQueryBasic("POST", urls, null).getResponseCode();
		}
		catch (IOException e) 
		{
			e.printStackTrace();
			rc = -1;
		} catch (Exception e) 
		{
			e.printStackTrace();
			rc = -1;
		}

		Log.e(tag, "TimeSeek(" + n + ") => rc " + rc);
	}

	/**
	 * Sends n as given for the current path, so 75 gives level=75; the result is only logged.
	 */
	public void SetVolume(int n) {
		
		int rc;
		String urls;

		urls = pathprefix + path + "?cmd=volume&level=" + n;

		try {
			urls = encodeUrl(urls);   // url encoding 
			rc = SendQueryBasic("POST", urls, null).getResponseCode();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			rc = -1;
		}

		Log.e(tag, "SetVolume(" + n + ") => rc " + rc);
	}

	/**
	 * Downloads CurrentMovie.artwork from the box and decodes it, so QueryMovieProps should have
	 * run first to fill artwork. Returns null when artwork is unset, is the literal string null or
	 * is not an absolute path. Also returns null when the request fails, when the byte count
	 * differs from Content-Length, or when BitmapFactory cannot decode the data.
	 */
	public Bitmap QueryPoster() {
		
		HttpURLConnection urlc = null;
		InputStream isr = null;
    	int l, ls, ll, br;
    	byte[] b;
    	
    	Bitmap poster = null;
    	
    	if (CurrentMovie.artwork == null) {
    		Log.e(tag, "QueryPoster: null artwork -> not querying");
    		return poster;
    	}
    	
    	if (CurrentMovie.artwork.equals("null")) {
    		Log.e(tag, "QueryPoster: null artwork -> not querying");
    		return poster;    		
    	}
    	
    	if (! CurrentMovie.artwork.startsWith("/")) {
    		Log.e(tag, "QueryPoster: null artwork -> not querying");
    		return poster;
    	}
    		
    	try {
			// A GET skips the empty-body setup in SendQueryBasic; artwork is encoded like the
			// other paths.
			urlc = SendQueryBasic("GET", encodeUrl(pathprefix + CurrentMovie.artwork), null);
		    isr = urlc.getInputStream();
		} catch (Exception e) {
			e.printStackTrace();
			isr = null;
		}
		
		if ((urlc == null) || (isr == null)) {
			Log.e(tag, "QueryPoster : null urlc/isr, return");
			return poster;
		}

	    // getContentLength gives -1 when the header is absent, which turns off the length check
	    // below.
	    l = urlc.getContentLength();
	    Log.e(tag, "QueryPoster : " + l + " bytes");
	    try
	    {
	    	ls = 0;
	    	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    	// Reads in 8 KB chunks into bos until read returns -1, counting the bytes in ls.
	    	b = new byte[8192];
	    	do {
	    		ll = b.length;
	    		br = isr.read(b, 0, ll);
	    		if (br < 0) break; // end of stream 
	    		bos.write(b, 0, br);
	    		ls += br; 
	    	} while (br >= 0);
	    	
	    	isr.close();
	    	
	    	// For example, Content-Length 20000 with a stream ending after 15000 bytes returns
	    	// null.
	    	if ((l >= 0) && (ls != l)) {
	    		Log.e(tag, "QueryPoster: read " + ls + " < " + l + " bytes");
	    		return poster;
	    	}
	    	
	    	b = bos.toByteArray();
	    		
	    	// decodeByteArray returns null for data it cannot decode, and that null goes straight
	    	// to the caller.
	    	poster = BitmapFactory.decodeByteArray(b, 0, b.length);
	    	
	    }
	    catch (IOException e)
	    {
	    	e.printStackTrace();
	    }
	    
	    return poster;
	}
	
	/**
	 * Lists dir on the box over WebDAV and reports each child through DirectoryFound or
	 * VideoFileFound, which push it to app.ba; nothing is returned. An error is logged and stops
	 * the listing, and entries already reported stay in the list.
	 */
	public void QueryDirectory(String dir) {
		
		String t;
		String localip = app.getLocalIP();
		String urls = "http://" + localip + pathprefix + dir;
		
		try
		{
			HttpURL hu = new HttpURL(urls);
			WebdavResource wr = new WebdavResource(hu);
			WebdavResource[] arr = wr.listWebdavResources();
			if (arr != null) {
				for (int i=0; i<arr.length; i++) 
				{
					WebdavResource w1 = arr[i];
        			if ((w1.getCreationDate() == 0) && (w1.getGetContentLength() == 0)) continue;
					// Builds the child path under dir: an empty dir gives the bare name, while
					// both /movies/ and /movies give /movies/a.mkv.
					if (dir.length() == 0)
						t = arr[i].getName();
					else
						if (dir.charAt(dir.length()-1) == '/')
							t = dir + arr[i].getName();
						else
							t = dir + "/" + arr[i].getName();
					
					if (arr[i].isCollection()) 
						DirectoryFound(t);
					else
					{
						// A file counts as playable when its content type starts with video;
						// failing that, it counts by its name ending. Any other file is dropped.
						String contentType = arr[i].getGetContentType();
						if ((contentType != null) && contentType.startsWith("video"))
						{
							VideoFileFound(t);
						} else {
							String fileName = arr[i].getName();
							if (fileName.endsWith(".iso") || fileName.endsWith(".mp3") || fileName.endsWith(".jpg") || fileName.endsWith(".wav")) {
								VideoFileFound(t);
							}
						}
					}
				}
			}		
		} catch (URIException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Drops the root and any .cache directory, then hands a directory FileSpec to app.ba when that
	 * is set. Without app.ba the entry is discarded.
	 */
	private void DirectoryFound(String fn) {

		if (fn.equals("/") || fn.endsWith(".cache")) return;

		FileSpec fs = new FileSpec();
		fs.dir 		= true;
		fs.movie 	= false;
		fs.filename = fn;
		
		if (app.ba != null) app.ba.UpdateList(fs);

	}

	
	/**
	 * Marks the entry as a movie file, even for .mp3, .jpg and .wav names, and hands it to app.ba
	 * when that is set.
	 */
	private void VideoFileFound(String fn) {
		
		FileSpec fs = new FileSpec();
		fs.dir 		= false;
		fs.movie 	= true;
		fs.filename = fn;
		
		if (app.ba != null) app.ba.UpdateList(fs);
	}	
}
