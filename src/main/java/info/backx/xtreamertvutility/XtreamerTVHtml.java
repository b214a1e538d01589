package info.backx.xtreamertvutility;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;

/**
 * Sends commands to the rpc endpoint on port 9091 of the address in xtvip and parses the replies.
 * The server may answer any request with 409 and a session id header. The request is then sent
 * once more on a fresh connection that carries that id.
 */
public class XtreamerTVHtml {
	/**
	 * url and urlc are shared by every request method, so the requests are synchronized: the list
	 * screen's refresh thread and the short-query thread use one instance.
	 */
	URL url;
	HttpURLConnection urlc = null;
	InputStream bis = null;
	private String xtvurl;
	private String xtvip;
	private XtreamerTVApplication app;
	private Intent intent;
	private boolean useLocalNetwork;

	final static String tag = "XtreamerTVHtml";

	// Constructors
	public XtreamerTVHtml(XtreamerTVApplication xtvApp) {
		app = xtvApp;
		// An empty address means none has been configured yet.
		xtvip = app.getLocalIP();
	    if (xtvip.length() == 0) {
			// No IP yet, so get one
			intent = new Intent(app.act, XtreamerTVPreferencesActivity.class);
			// startActivityForResult returns at once, so the read below only sees
			// an address that was already stored, not one the user types afterwards.
			app.act.startActivityForResult(intent, XtreamerTVApplication.SHOW_PREFERENCES_THEN_DOWNLOAD);
			xtvip=app.getLocalIP();
		}
		// Read once here; after construction it changes only through setLocalNetwork.
		useLocalNetwork=app.useLocalNetwork();
	}

	// Determine WIFI connection
    private boolean onWifi()
    {
    	// Only a connected Wi-Fi interface counts as the local network. The system service comes
    	// from app.xtvutil if set, otherwise from app.ma.
    	ConnectivityManager connManager;
    	if (app.xtvutil != null)
    		connManager = (ConnectivityManager) app.xtvutil.getSystemService(Context.CONNECTIVITY_SERVICE);
    	else
    	if (app.ma != null)
    		connManager = (ConnectivityManager) app.ma.getSystemService(Context.CONNECTIVITY_SERVICE);
    	else
    	{
    		// With neither set the answer is false, so every caller throws ConnectException.
    		Log.e("XtreamerTVHtml","Too many NULL activities.. this should not happen");
    		return false;
    	}

        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // A device without Wi-Fi has no network info for it.
        return (mWifi != null && mWifi.isConnected());
    }

    /*
     * HTTP processing
     */

	public TransmissionReport start_torrent(String tor_url, String metainfo) throws ConnectException
	{
		// Only the local path exists; otherwise the caller gets null, not an exception.
		if (useLocalNetwork)
		{
			return (start_torrent_local(tor_url, metainfo));
		}
		else
		{
			// TODO : What to do about remote client... 
			return null;
		}
	}

	public synchronized TransmissionReport start_torrent_local(String tor_url, String metainfo) throws ConnectException
	{
		// Off Wi-Fi the device cannot be reached, so fail before building any request.
		if (!onWifi())
		{
			throw (new ConnectException("Not connected to local network"));
		}
		
        try {
        	
        	// Use JSON to send a command to Xtreamer TV to start a new torrent
        	
        	int status_code;
        	
        	// The body is built once into a buffer only for the log, then built again straight
        	// into the connection, and a third time on a 409 retry.
        	ByteArrayOutputStream bs = new ByteArrayOutputStream();
        	
        	StartTorrentJson(bs,tor_url,metainfo);
        	
        	Log.e(tag,"start_torrent_local("+tor_url+","+metainfo+") --> JSON ["+bs.toString()+"]");
        	
        	// Built on every call, so a changed xtvip takes effect on the next request.
        	xtvurl = "http://"+xtvip+":9091/transmission/rpc";
        	
            url = new URL(xtvurl);
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoOutput(true);
            urlc.setRequestMethod("POST");
        	
            // Create JSON object
            
            StartTorrentJson(urlc.getOutputStream(),tor_url,metainfo);
            
            // Check response code
            
            status_code = urlc.getResponseCode();

            // Look for the session ID header, needed to repeat the request after a 409
            
            Map<String, List<String>> hm = urlc.getHeaderFields();

            // Header names are matched case-insensitively. The entry with a null key holds the
            // status line and is skipped. If the header repeats, the first value of the last
            // matching entry wins. If it is absent, mysession stays null.
            Set<Entry<String, List<String>>> hs = hm.entrySet();

            Iterator<Entry<String, List<String>>> it = hs.iterator();
            
            String mysession = null;
            
            while (it.hasNext())
            {
            	Entry<String, List<String>> me = it.next();
            	String key=me.getKey();
            	if (key != null)
            	{
            		if (key.toLowerCase(Locale.US).contentEquals("x-transmission-session-id"))
            		{
            			// Extract session ID from header
            			List<String> l = me.getValue();
            			mysession=l.get(0);
            		}
            	}
          
            }
            
            // The first connection cannot be reused for the retry, so it is dropped and the same
            // body is posted again with the session id.
            if (status_code == 409)
            {
            	// Initiate a new request using the session ID
            	
    	        urlc.disconnect();
            	
                urlc = (HttpURLConnection) url.openConnection();
                urlc.setDoOutput(true);
                urlc.setRequestMethod("POST");
                
                // Specify the returned header information here
                urlc.addRequestProperty("X-Transmission-Session-Id", mysession);

                // Create JSON object
                StartTorrentJson(urlc.getOutputStream(),tor_url,metainfo);
                
                // Check response code
                
                status_code = urlc.getResponseCode();
            	
            }

            // Any status of 300 or more ends the call with null after the reply body is dumped to
            // the log.
            if (status_code > 299)
            {
            	// error
            	
            	Log.e(tag,"JSON error code "+status_code);
            	
        		InputStreamReader isr = new InputStreamReader(urlc.getErrorStream());
        		
        	    Boolean doread = true;
        	    
        	    while (doread) {
                	// Each pass logs the whole 256-char buffer; only the first i chars were filled
                	// by this read.
                	char[] buffer=new char[256];
        	    	int i=isr.read(buffer, 0, 256);
        	    	if (i<0) doread = false;
        	    	else
        	    	{
        	    		Log.e(tag,"Read "+i+" bytes {"+String.copyValueOf(buffer)+"}");
        	    	}
        	    	
        	    }
            	
            	return null;
            }
            
            // Read the report from the response
    		InputStreamReader isr = new InputStreamReader(urlc.getInputStream());
            TransmissionReport report;

    		// A reply that cannot be parsed gives null rather than an exception.
    		try
    		{
    			report = ReadStartTorrentJsonStream(isr);
    		}
    		catch (Exception ioe)
    		{
    			ioe.printStackTrace();
    			report = null;
    		}
    		finally
    		{
    			// releases the reply's stream and the connection
    			urlc.disconnect();
    		}

            return (report);
            
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (null);

	}

	private TransmissionReport ReadStartTorrentJsonStream(InputStreamReader is) throws IOException,JSONException {
		TransmissionReport report;

		// API level 11 and later use JsonInterface, older devices JsonHelper. The same split is
		// used by every reader and writer below except the toggle and success helpers.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			report = JsonInterface.ReadStartTorrentJsonStream(is);
		else
			report = JsonHelper.ReadStartTorrentJsonStream(is);
		return (report);
	}

	public void StartTorrentJson(OutputStream os, String tor_url, String metainfo) throws IOException,JSONException {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			JsonInterface.StartTorrentJson(os,tor_url,metainfo);
		else
			JsonHelper.StartTorrentJson(os,tor_url,metainfo);

	}

	/**
	 * Lists torrents. Unlike the start and change calls, failures reach the caller as exceptions
	 * instead of null.
	 */
	public synchronized List<TransmissionData> list_torrents() throws Exception 
	{
		List<TransmissionData> results;

		if (!onWifi())
		{
			throw (new ConnectException("Not connected to local network"));
		}
		
		// Stays 0 only if the try block fails, and that path rethrows.
		int status_code=0;

		try
		{

    		// Open a URL connection
    		
        	xtvurl = "http://"+xtvip+":9091/transmission/rpc";
        	
            url = new URL(xtvurl);
            
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoOutput(true);
            urlc.setDoInput(true);
            urlc.setRequestMethod("POST");

    		// JSONify the 'list' operation
    		
    		ListTorrentJson(urlc.getOutputStream());
    		
    		// Get response code and connection headers
    		
    		status_code = urlc.getResponseCode();
    		
            // Look for the session ID header, needed to repeat the request after a 409
            
            Map<String, List<String>> hm = urlc.getHeaderFields();

            Set<Entry<String, List<String>>> hs = hm.entrySet();

            Iterator<Entry<String, List<String>>> it = hs.iterator();
            
            String mysession = null;
            
            while (it.hasNext())
            {
            	Entry<String, List<String>> me = it.next();
            	String key=me.getKey();
            	if (key != null)
            	{
            		if (key.toLowerCase(Locale.US).contentEquals("x-transmission-session-id"))
            		{
            			// Extract session ID from header
            			List<String> l = me.getValue();
            			mysession=l.get(0);
            		}
            	}
            }

            // The retry sets the content type and accept headers, which the first attempt omits,
            // and connects before the body is written.
            if (status_code == 409)
            {
            	// Drop the first connection, and initiate a second one... using the session ID acquired
            	
    	        urlc.disconnect();
            	
                urlc = (HttpURLConnection) url.openConnection();
                
                // Repeat the posting headers on the second request
                
                urlc.setRequestProperty("Content-Type", "application/json"); 
                urlc.setRequestProperty("Accept", "application/json");
                
                // Specify the returned header information here
                
                urlc.setRequestProperty("X-Transmission-Session-Id", mysession);
                urlc.setRequestMethod("POST");
                urlc.setDoOutput(true);
                urlc.setDoInput(true);
                
                urlc.connect();
                
        		// JSONify the 'list' operation
                
        		ListTorrentJson(urlc.getOutputStream());

        		// Get response code and connection headers
        		
        		status_code = urlc.getResponseCode(); 
        		// A failed retry is logged here and then thrown by the status check below.
        		if (status_code > 299)
        		{
        			Log.e(tag,"Error : "+urlc.getResponseMessage());
        		}
            }
		}
    	catch (Exception e) {
    	
			// Got an error during connection setup
			
			Log.e(tag,"Could not connect to {"+xtvip+"}, "+e.getMessage());  
			e.printStackTrace(); 

			// Exit with error
			throw(e);

		}

        // A failed first attempt other than 409, and a failed retry, both end here.
        if (status_code > 299)
        {

			// Got an error during dataflow
			
			throw (new Exception(urlc.getResponseMessage()));
			
		}
		else
		{
			// Got results during dataflow

    		// Read results
    		
    		try {
    			
				// Parser exceptions are passed on unchanged.
				results = ReadListTorrentJsonStream(new InputStreamReader(urlc.getInputStream()));
				
			} catch (Exception e) {

				throw(e);
			} finally {
				// releases the reply's stream and the connection
				urlc.disconnect();
			}

		}

        return(results);

	}

	private  ArrayList<TransmissionData> ReadListTorrentJsonStream(InputStreamReader is) throws IOException,JSONException {
		ArrayList<TransmissionData> report;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			report = JsonInterface.ReadListTorrentJsonStream(is);
		else
			report = JsonHelper.ReadListTorrentJsonStream(is);
		return (report);

	}


	private ArrayList<TransmissionData> ReadTorrentListFilesJsonStream(InputStreamReader is) throws IOException,JSONException {
		ArrayList<TransmissionData> report;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			report = JsonInterface.ReadTorrentListFilesJsonStream(is);
		else
			report = JsonHelper.ReadTorrentListFilesJsonStream(is);
		return (report);

	}

	public void ListTorrentJson(OutputStream os) throws IOException,JSONException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			JsonInterface.ListTorrentJson(os);
		else
			JsonHelper.ListTorrentJson(os);
	}

	public void TorrentListFilesJson(OutputStream os, int id) throws IOException,JSONException {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			JsonInterface.TorrentListFilesJson(os,id);
		else
			JsonHelper.TorrentListFilesJson(os,id);
	}

	public void ChangeTorrentJson(OutputStream os,int action, int torrent_id) throws IOException,JSONException {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			JsonInterface.ChangeTorrentJson(os,action,torrent_id);
		else
			JsonHelper.ChangeTorrentJson(os,action,torrent_id);

	}

	/**
	 * Always JsonHelper, whatever the API level.
	 */
	private void TorrentFileToggleJson(OutputStream os, int torrent_id,
			int file_id, boolean enable) throws JSONException, IOException {
		JsonHelper.TorrentFileToggleJson(os,torrent_id,file_id,enable);		
	}

	/**
	 * Always JsonHelper; true means the server reported success.
	 */
	private boolean ReadSuccessJson(InputStreamReader is) throws JSONException, IOException {

			return(JsonHelper.ReadSuccessJson(is));

	}

	public void setLocalNetwork(boolean newLocalNetwork) {
		useLocalNetwork = newLocalNetwork;
	}
	
	
	public void setLocalIpAddress(String newLocalIpAddress) {
		xtvip = newLocalIpAddress;
	}
	
	/**
	 * Returns the reply, or null when the change was not sent (a missing Wi-Fi connection among
	 * the causes) or failed.
	 */
	public TransmissionReport change_torrent(int action, int torrent_id)
	{
		try
		{
			// Use JSON to send a command to Xtreamer TV to change a torrent
			return change_torrent_local(action,torrent_id);
		}
		catch (ConnectException ex)
		{
			Log.e(tag,"change_torrent : "+ex.getMessage());
			return null;
		}
	}

	/**
	 * Same session handshake as start_torrent_local. The reply is read with the start-torrent
	 * reader.
	 */
	public synchronized TransmissionReport change_torrent_local(int action, int torrent_id) throws ConnectException
	{

		if (!onWifi())
		{
			throw (new ConnectException("Not connected to local network"));
		}

        try {
        	
        	// Use JSON to send a command to Xtreamer TV to change a torrent
        	
        	int status_code;
        	
        	ByteArrayOutputStream bs = new ByteArrayOutputStream();
        	
        	ChangeTorrentJson(bs,action,torrent_id);
        	
        	// Logs the buffered body only; the request below builds it again.
        	Log.e(tag,"JSON ["+bs.toString()+"]");
        	
        	xtvurl = "http://"+xtvip+":9091/transmission/rpc";
        	
            url = new URL(xtvurl);
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoOutput(true);
            urlc.setRequestMethod("POST");
        	
            // Create JSON object
            
            ChangeTorrentJson(urlc.getOutputStream(),action,torrent_id);
            
            // Check response code
            
            status_code = urlc.getResponseCode();

            // Look for the session ID header, needed to repeat the request after a 409
            
            Map<String, List<String>> hm = urlc.getHeaderFields();

            Set<Entry<String, List<String>>> hs = hm.entrySet();

            Iterator<Entry<String, List<String>>> it = hs.iterator();
            
            String mysession = null;
            
            while (it.hasNext())
            {
            	Entry<String, List<String>> me = it.next();
            	String key=me.getKey();
            	if (key != null)
            	{
            		if (key.toLowerCase(Locale.US).contentEquals("x-transmission-session-id"))
            		{
            			// Extract session ID from header
            			List<String> l = me.getValue();
            			mysession=l.get(0);
            		}
            	}
          
            }
            
            if (status_code == 409)
            {
            	// Initiate a new request using the session ID
            	
    	        urlc.disconnect();
            	
                urlc = (HttpURLConnection) url.openConnection();
                urlc.setDoOutput(true);
                urlc.setRequestMethod("POST");
                
                // Specify the returned header information here
                urlc.addRequestProperty("X-Transmission-Session-Id", mysession);

                // Create JSON object
                ChangeTorrentJson(urlc.getOutputStream(),action,torrent_id);
                
                // Check response code
                
                status_code = urlc.getResponseCode();
            	
            }

            if (status_code > 299)
            {
            	// error
            	
            	Log.e(tag,"JSON error code "+status_code);
            	
        		InputStreamReader isr = new InputStreamReader(urlc.getErrorStream());
        		
        	    Boolean doread = true;
        	    
        	    while (doread) {
                	char[] buffer=new char[256];
        	    	int i=isr.read(buffer, 0, 256);
        	    	if (i<0) doread = false;
        	    	else
        	    	{
        	    		Log.e(tag,"Read "+i+" bytes {"+String.copyValueOf(buffer)+"}");
        	    	}
        	    	
        	    }
            	
            	return null;
            }
            
            // Read the report from the response
            
    		InputStreamReader isr = new InputStreamReader(urlc.getInputStream());
            TransmissionReport report;

    		try
    		{
    			report = ReadStartTorrentJsonStream(isr);
    		}
    		catch (Exception ioe)
    		{
    			ioe.printStackTrace();
    			report = null;
    		}
    		finally
    		{
    			// releases the reply's stream and the connection
    			urlc.disconnect();
    		}

            return (report);
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (null);

	}

	/**
	 * Null on any failure, including no Wi-Fi.
	 */
	public List<TransmissionData> torrent_list_files(int selected_torrent_id) {

		List<TransmissionData> results;
	
		Log.e(tag,"torrent_list_file("+selected_torrent_id+")");
		
		try
		{
			
			results = torrent_list_query(XtvhTorrentListFiles, selected_torrent_id, 0, false);

		} catch (Exception e) {
		
			// There was an error.. in any case... quit
			
    		e.printStackTrace();

    		results = null;
    	}
    	
		return (results);

	}

	/**
	 * Returns false when the request throws or the server reports failure.
	 */
	public boolean torrent_file_toggle(int selected_torrent, int selected_file, boolean enabled) {

		boolean success = false;
	
		try
		{
			
			// null means the server refused the toggle
			success = torrent_list_query(XtvhTorrentFileToggle, selected_torrent, selected_file, enabled) != null;

		} catch (Exception e) {
		
			// There was an error.. in any case... quit
			
    		e.printStackTrace();
    	}
    	
		return (success);

	}


	// Used as query types in torrent list query
	
	final static int XtvhListTorrents = 1;
	/**
	 * Values of query_type for torrent_list_query. Each value needs a case in both request
	 * switches and in the reply switch.
	 */
	final static int XtvhTorrentListFiles = 2;
	final static int XtvhTorrentFileToggle = 3;
	
	/**
	 * Shared path for listing torrents, listing the files of one torrent and toggling one file.
	 * selected_file and enable matter only to the toggle. Any other query_type posts no body and,
	 * on a success status, returns null.
	 */
	public synchronized List<TransmissionData> torrent_list_query(int query_type,int selected_torrent_id, int selected_file, boolean enable) throws Exception 
	{
		List<TransmissionData> results;

		if (!onWifi())
		{
			throw (new ConnectException("Not connected to local network"));
		}
		
		int status_code = 0;

		try
		{

    		// Open a URL connection
    		
        	xtvurl = "http://"+xtvip+ ":9091/transmission/rpc";
        	
            url = new URL(xtvurl);
            
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setDoOutput(true);
            urlc.setDoInput(true);
            urlc.setRequestMethod("POST");

            // The body has to be written again after a 409, so this switch is repeated for the
            // second connection.
            switch(query_type)
            {
	            case XtvhListTorrents:
	            	
	        		// JSONify the 'list' operation
	        		
	        		ListTorrentJson(urlc.getOutputStream());
	        		break;
	        		
	            case XtvhTorrentListFiles:

	            	// JSONify the 'list files' operation
	            	
	            	TorrentListFilesJson(urlc.getOutputStream(),selected_torrent_id);
	            	
	            	break;
	            	
	            case XtvhTorrentFileToggle:

	            	// JSONify the 'file toggle' operation
	            	
	            	TorrentFileToggleJson(urlc.getOutputStream(),selected_torrent_id,selected_file,enable);
	            	
	            	break;
            
            }    		
    		
    		// Get response code and connection headers
    		
    		status_code = urlc.getResponseCode();
    		
            // Look for the session ID header, needed to repeat the request after a 409
            
            Map<String, List<String>> hm = urlc.getHeaderFields();

            Set<Entry<String, List<String>>> hs = hm.entrySet();

            Iterator<Entry<String, List<String>>> it = hs.iterator();
            
            String mysession = null;
            
            while (it.hasNext())
            {
            	Entry<String, List<String>> me = it.next();
            	String key=me.getKey();
            	if (key != null)
            	{
            		if (key.toLowerCase(Locale.US).contentEquals("x-transmission-session-id"))
            		{
            			// Extract session ID from header
            			List<String> l = me.getValue();
            			mysession=l.get(0);
            		}
            	}
          
            }

            // As in list_torrents, the retry adds the JSON headers and connects before writing.
            if (status_code == 409)
            {
            	// Drop the first connection, and initiate a second one... using the session ID acquired
            	
    	        urlc.disconnect();
            	
                urlc = (HttpURLConnection) url.openConnection();
                
                // Repeat the posting headers on the second request
                
                urlc.setRequestProperty("Content-Type", "application/json"); 
                urlc.setRequestProperty("Accept", "application/json");
                
                // Specify the returned header information here
                
                urlc.setRequestProperty("X-Transmission-Session-Id", mysession);
                urlc.setRequestMethod("POST");
                urlc.setDoOutput(true);
                urlc.setDoInput(true);
                
                urlc.connect();
                
                switch(query_type)
                {
    	            case XtvhListTorrents:
    	            	
    	        		// JSONify the 'list' operation
    	        		
    	        		ListTorrentJson(urlc.getOutputStream());
    	        		break;
    	        		
    	            case XtvhTorrentListFiles:

    	            	// JSONify the 'list files' operation
    	            	
    	            	TorrentListFilesJson(urlc.getOutputStream(),selected_torrent_id);
    	            	
    	            	break;
	            	
    	            case XtvhTorrentFileToggle:

    	            	// JSONify the 'file toggle' operation
    	            	
    	            	TorrentFileToggleJson(urlc.getOutputStream(),selected_torrent_id,selected_file,enable);
    	            	
    	            	break;
                }

        		// Get response code and connection headers
        		
        		status_code = urlc.getResponseCode(); 
        		if (status_code > 299)
        		{
        			Log.e(tag,"Error : "+urlc.getResponseMessage());
        		}
            }
		}
    	catch (Exception e) {
    	
			// Got an error during connection setup
			
			Log.e(tag,"Could not connect to {"+xtvip+"}, "+e.getMessage());  
			e.printStackTrace(); 

			// Exit with error
			
			throw(e);

		}

        if (status_code > 299)
        {

			// Got an error during dataflow
			
			throw (new Exception(urlc.getResponseMessage()));
			
		}
		else
		{
			// Got results during dataflow

    		try {
    			
        		// Read results
        		
        		InputStreamReader isr = new InputStreamReader(urlc.getInputStream());
				
    			// For the toggle, an empty list means success and null means the server refused;
    			// callers can tell them apart only by null.
    			switch(query_type)
                {
    	            case XtvhListTorrents:

    	            	results = ReadListTorrentJsonStream(isr);
    	            	break;
    	            	
    	            case XtvhTorrentListFiles:

    	            	results = ReadTorrentListFilesJsonStream(isr);
    	            	break;
    	            
    	            case XtvhTorrentFileToggle:

    	            	 if (ReadSuccessJson(isr))
    	            	 {
    	            		 // success!
    	            		 results = new ArrayList<TransmissionData>(); 
    	            	 }
    	            	 else
    	            	 {
    	            		 // error 
    	            		 results = null;
    	            	 }
    	            	 break;
    	            	
    	        	default:
    	        		results = null;
    	        }
				
			} catch (Exception e) {

				throw(e);
			} finally {
				// releases the reply's stream and the connection
				urlc.disconnect();
			}

		}

        return(results);

	}

}
