/*
 * Forwards each given string to the device helper on a background thread. A string starting with
 * "/" or "file:" is read as a file and sent Base64 encoded, and anything else is sent as a magnet
 * link. Progress and results go back through UIFeedbackInterface, and a success also asks the UI
 * to close. The helper lives in the application's xtv field and is created on first use, so later
 * tasks reuse it.
 */
package info.backx.xtreamertvutility;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;

public class MagnetAsyncTask extends AsyncTask<String, Integer, Integer> {

	static final String tag = "XtreamerTV MagnetAsync";
	Activity parent;
	UIFeedbackInterface ui;
	
	/**
	 * ui must also be an Activity; otherwise the cast throws ClassCastException.
	 */
	public MagnetAsyncTask(UIFeedbackInterface ui) {
		parent = (Activity) ui;
		this.ui = ui;
	}
	
	@Override
	protected Integer doInBackground(String... params) {
    	Log.e(tag, "doInBackground ..."); 
    	
		String magnet = null;
		String fileData = null;
		TransmissionReport tr = null;
		
		// magnet, fileData and tr are cleared for each parameter, so nothing of the one before is
		// sent again.
		for (String url_name : params) {
			magnet = null;
			fileData = null;
			tr = null;

	    	Log.e("MagnetAsyncTask", "Forward request {"+url_name+"}"); 
			
			// URI encoded file: scheme in URL
			if ( url_name.startsWith("/") || url_name.startsWith("file:") ) {
				// We need to read it and Base64 encode it!
				fileData = ReadFileAndEncodeBase64 ( url_name );
			}
			else {
				magnet = url_name;
			}
			
			// Reached only when the file could not be read or was refused; returning here also
			// skips any parameters after this one.
			if ( magnet == null && fileData == null ) {
				// Nada, nothing to process
				return 0;
			}
		
			ui.publish("Forwarding request ... ", false);
			try {

				XtreamerTVApplication app = (XtreamerTVApplication)parent.getApplication();
				
				if ( app.xtv != null ) { 
					tr = app.xtv.start_torrent(magnet, fileData);
				}
				else {
					app.xtv = new XtreamerTVHtml(app);
					tr = app.xtv.start_torrent(magnet, fileData);
				}
		    	Log.e(tag, "After forwarding !"); 
		    	
			} catch (Exception e) {
				e.printStackTrace();
				// The error is shown as a toast and the loop moves on to the next parameter.
				ui.publish("Failure - "+e.getMessage()+", "+e.getClass().toString(), true);
				continue;
			}
			
			if ( tr != null ) { 
				if ( tr.success ) {
					
					// Message success
					ui.publish("Success ("+tr.data.get(0).name+")", true);
					
					// Destroy activity
					ui.StopMe();
					
				} else {
					// The name comes from the first data entry; if that lookup throws, the catch
					// falls back to the report's message or the exception text.
					try {
						ui.publish("Failure on ("+tr.data.get(0).name+")", true);
					}
					catch (Exception e) {
						if ( tr.message != null && tr.message.length() != 0 ) {
							ui.publish("Failure : "+tr.message+", "+e.getMessage(), true);
						}
						else {
							ui.publish("Failure ... "+e.getMessage(), true);
						}
					}
				}
			}
	
		}
		
		return 0;
		
	} // doInBackground


	/**
	 * file must already be canonical, as ReadFileAndEncodeBase64 passes it. The appended separator
	 * keeps a sibling such as /a/bc from matching a data dir of /a/b.
	 */
	private boolean isInsideAppData(File file) throws IOException {
		String dataDir = new File(parent.getApplicationInfo().dataDir).getCanonicalPath();
		String path = file.getPath();
		return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
	}

	private String ReadFileAndEncodeBase64(String url_name) {
		
		FileInputStream fis = null;
		byte [] buffer = null;
		String file_name = null;
		
		try {
		
			file_name = URLDecoder.decode(url_name, "utf-8");
		
			if ( file_name.startsWith("file:/") ) {
				// Like /documents/check.gif
				file_name = file_name.substring(6);
			}
			
			Log.e(tag, "FN["+file_name+"]"); 

			File file = new File(file_name).getCanonicalFile();
			if ( isInsideAppData(file) ) {
				Log.e(tag, "Not forwarding application data file ["+file_name+"]");
				return null;
			}

			fis = new FileInputStream(file);
			buffer = new byte [2000];
			int offset = 0;
			int size = 2000; 
			int n = fis.read (buffer, offset, size);

			// offset counts the bytes read so far; a read may return fewer than asked for.
			while ( n >= 0 ) {
				offset += n;
				// A full buffer grows by 2000 bytes. A 4500-byte file read in full chunks grows it
				// to 4000, then 6000, before read returns -1 at offset 4500.
				if ( offset == size ) {
					size += 2000;
					byte [] new_buffer = new byte [size];
					System.arraycopy(buffer, 0, new_buffer, 0, offset);
					buffer = new_buffer;
				}
				n = fis.read (buffer, offset, size - offset);
			}
			
			fis.close();
			
			// Only the first offset bytes are encoded, so the unused tail of the buffer is left
			// out.
			return Base64.encodeToString(buffer, 0, offset, Base64.DEFAULT);
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if ( fis != null ) {
				try {
					fis.close();
				} catch (IOException e1) {
					// Ignore
				}
			}
			// A missing file or read error gives null, and doInBackground then stops.
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
	}


}
