package info.backx.xtreamertvutility;

import android.util.Log;

import java.net.MalformedURLException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class FileSystem {
	static final String tag="XtreamerTV FileSystem";
	private XtreamerTVApplication app;
	public FileSystem(XtreamerTVApplication application) {
		app = application;
	}
	
	/**
	 * @return true once the share has deleted the file or folder; false when it is missing, the
	 * share can't be reached or the share refuses
	 */
	public boolean delete(String filename) {
		String name;
		if(filename.startsWith("/hdd1")) {
			name = "smb://"+app.getLocalIP()+"/XtreamerTV"+filename.substring(5);
		} else {
			name = "smb://"+app.getLocalIP()+"/XtreamerTV"+filename;
		}
		Log.e(tag,"delete("+filename+","+name+")");
		SmbFile smbfile;
		try {
			smbfile = new SmbFile(name);
			if(smbfile.exists()) {
				if(smbfile.isDirectory()) {
					SmbFile dir=null;
					// jcifs needs directory URLs to end with "/".
					name=name.concat("/");
					dir = new SmbFile(name);
					Log.e(tag, "Directory exists, deleting it ...");
					dir.delete();
				} else {
				Log.e(tag,"file exists, deleting it ...");
				smbfile.delete();
				}
				return true;
			} else {
				Log.e(tag, "file doesn't exist");
			}
		} catch (MalformedURLException exc) {
			exc.printStackTrace();
		} catch (SmbException exc) {
			exc.printStackTrace();
		}
		return false;
	}
	
}
