package info.backx.xtreamertvutility;

import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All JSON Handeling is in this file Writing goes directly to the stream
 * passed, reading comes from an InputStreamReader
 */

public class JsonHelper {
	private static final int chunklen=1024;
	/**
	 * One buffer is shared by all calls, so reads must not run at the same time.
	 */
	private static char [] buffer;
	private static final String tag = "XtreamerTV JsonHelper";

	/**
	 * Write a torrent-add command to the outputStream 
	 * @param wr outputStream to write to
	 * @param filename name of the torrent file, specify either filename or metainfo 
	 * @param metainfo binary encoded torrent file, specify either filename or metainfo
	 * @throws IOException
	 * @throws JSONException
	 */
	public static void StartTorrentJson(OutputStream wr, String filename,
			String metainfo) throws IOException, JSONException  {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("method", "torrent-add");
			JSONObject argumentsObject = new JSONObject();
			// filename wins when both are given. With neither, the method throws before anything
			// is written.
			if (filename != null) {
				argumentsObject.put("filename", filename);
			} else if (metainfo != null) {
				argumentsObject.put("metainfo", metainfo);
			} else {
				throw new IOException("Don't know what to send");
			}
			jsonObject.put("arguments", argumentsObject);
			// getBytes() uses the platform default charset.
			wr.write(jsonObject.toString().getBytes());
			wr.flush();
			Log.e(tag, "StartTorrentJson " + jsonObject.toString());
	}
	/**
	 * Writes a JSON "torrent-get" to outputstream 
	 * @param wr outputStream to write to
	 * @throws JSONException
	 * @throws IOException
	 */
	public static void ListTorrentJson(OutputStream wr) throws JSONException, IOException {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("method", "torrent-get");
			JSONObject argumentsObject = new JSONObject();

			JSONArray fields = new JSONArray();
			fields.put("name");
			fields.put("eta");
			fields.put("id");
			fields.put("isFinished");
			fields.put("percentDone");
			fields.put("rateUpload");
			fields.put("rateDownload");
			fields.put("totalSize");
			fields.put("status");

			argumentsObject.put("fields", fields);
			jsonObject.put("arguments", argumentsObject);
			wr.write(jsonObject.toString().getBytes());
			wr.flush();
			Log.e(tag, "ListTorrentJSON " + jsonObject.toString());
	}
	/**
	 *read from an InputStreamReader and return a String with the content
	 * @param rd the InputStreamReader
	 * @return the contents of the stream
	 * @throws IOException when the stream fails
	 */
	private static String readit(InputStreamReader rd) throws IOException {
        int len=0;

		if(buffer==null) {
			buffer=new char[chunklen];
		}
		
		String response = "";
		try {
			// Keeps reading until the end of the stream; a read may return fewer than 1024 chars
			// before the whole response has arrived.
			do {
				len=rd.read(buffer);
				if (len > 0) {
					response = response.concat(new String(buffer, 0, len));
				}
			} while(len>=0);
		} catch (IOException exc) {
			exc.printStackTrace();
			// passed on, so that callers report the failure instead of parsing nothing
			throw exc;
		}	
		
		return response;
		
	}
	/**
	 * Read a list of Torrent from the input stream and return a List of TransmissionData
	 * @param rd The InputStreamReader 
	 * @return the list of TransmissionData 
	 * @throws JSONException
	 * @throws IOException when the reply cannot be read
	 */
	public static ArrayList<TransmissionData> ReadListTorrentJsonStream(
			InputStreamReader rd) throws JSONException, IOException {
		JSONObject response;
		String jsonarrayString = readit(rd);

		response = new JSONObject(jsonarrayString);
		String result = response.getString("result");
		Log.e(tag, "Result " + result);
		// Any result other than "success", in any letter case, yields null rather than an empty
		// list.
		if (!result.toLowerCase(Locale.US).contentEquals("success")) {
			return null;
		}
		JSONObject myargs = response.getJSONObject("arguments");
		JSONArray jsonarray = myargs.getJSONArray("torrents");

		ArrayList<TransmissionData> torrents = new ArrayList<TransmissionData>();
		for (int i = 0; i < jsonarray.length(); i++) {
			final TransmissionData torrent = new TransmissionData();
			torrents.add(torrent);

			JSONObject jsonobject = jsonarray.getJSONObject(i);

			// A missing or mistyped field throws JSONException, and no list is returned.
			torrent.name = jsonobject.getString("name");
			torrent.eta = jsonobject.getDouble("eta");
			torrent.totalSize = jsonobject.getLong("totalSize");
			torrent.id = jsonobject.getInt("id");
			torrent.isFinished = jsonobject.getBoolean("isFinished");
			torrent.percentDone = jsonobject.getDouble("percentDone");
			torrent.rateDownload = jsonobject.getInt("rateDownload");
			torrent.rateUpload = jsonobject.getInt("rateUpload");
			torrent.status = jsonobject.getInt("status");
			Log.e(tag, "# " + i + " : " + torrent.name + ", " + torrent.eta
					+ ", " + torrent.totalSize);
		}
		return torrents;
	}

	/**
	 * Decode the stream for a JSON command that starts a new torrent download and return a 
	 * TransmissionReport object. The TransmissionReport has a field of true/false indicating success
	 * When there is success a list of the started torrents is contained in the report
	 * @param rd the inputStreamReader
	 * @return the TransmissionReport
	 * @throws JSONException
	 * @throws IOException when the reply cannot be read
	 */
	public static TransmissionReport ReadStartTorrentJsonStream(
			InputStreamReader rd) throws JSONException, IOException {
		TransmissionReport report=new TransmissionReport();
		JSONObject response;

		ArrayList<TransmissionData> torrents=null;
		String jsonarrayString = readit(rd);
		response = new JSONObject(jsonarrayString);

		// data stays null on failure and when no "torrent-added" object came back. At most one
		// torrent is listed.
		report.message = response.getString("result");
		report.data = torrents;
		report.success = report.message.toLowerCase(Locale.US).contentEquals("success");
		Log.e(tag, "Result " + report.message);
		if (!report.success) {
			return report;
		}
		JSONObject myargs = response.getJSONObject("arguments");
		try {
			JSONObject myTorrent = myargs.getJSONObject("torrent-added");
			torrents = new ArrayList<TransmissionData>();
			report.data = torrents;
			final TransmissionData torrent = new TransmissionData();

			torrent.name = myTorrent.getString("name");
			torrent.hashString = myTorrent.getString("hashString");
			torrent.id = myTorrent.getInt("id");
			torrents.add(torrent);

		} catch (JSONException exc) {
			// no usable "torrent-added" object: report without data
		}
		return report;
	}
	/**
	 * Allows Start, Stop, remove or delete the specific torrent.
	 * @param out the socket's OutputStream to write the JSON request to
	 * @param action XtvPauseTorrent, XtvStartTorrent, XtvRemoveTorrent or XtvRemoveDeleteTorrent
	 * @param torrentId The id of the torrent to change
	 * @throws JSONException
	 * @throws IOException
	 */
	public static void ChangeTorrentJson(OutputStream out, int action,
			int torrentId) throws JSONException, IOException {
		JSONObject jsonObject = new JSONObject();
		switch (action) {
		case XtreamerTVApplication.XtvPauseTorrent:
			jsonObject.put("method", "torrent-stop");
			break;
		case XtreamerTVApplication.XtvStartTorrent:
			jsonObject.put("method", "torrent-start");
			break;
		case XtreamerTVApplication.XtvRemoveTorrent:
		case XtreamerTVApplication.XtvRemoveDeleteTorrent:
			jsonObject.put("method", "torrent-remove");
			break;
		default:
			break;
		}
		JSONObject argumentsObject = new JSONObject();
		argumentsObject.put("id", torrentId);
		// The two removals send the same method and differ only in delete-local-data.
		if (action == XtreamerTVApplication.XtvRemoveTorrent) {
			argumentsObject.put("delete-local-data", false);
		} else if (action == XtreamerTVApplication.XtvRemoveDeleteTorrent) {
			argumentsObject.put("delete-local-data", true);
		}
		jsonObject.put("arguments", argumentsObject);
		out.write(jsonObject.toString().getBytes());
		out.flush();
		Log.e(tag, "ListTorrentJSON " + jsonObject.toString());
	}
	/**
	 * Obtain a list of files of a specific torrent.
	 * This list is what you might call a virtual directory
	 * @param rd The InputStreamReader to read
	 * @return an ArrayList of TransmissionData with files
	 * @throws IOException
	 * @throws JSONException
	 */
	public static ArrayList<TransmissionData> ReadTorrentListFilesJsonStream(InputStreamReader rd)
			throws IOException, JSONException {
		JSONObject response;
		String jsonarrayString = readit(rd);
		response = new JSONObject(jsonarrayString);
		String result = response.getString("result");
		Log.e(tag, "Result " + result);
		if (!result.toLowerCase(Locale.US).contentEquals("success")) {
			return null;
		}
		JSONObject myargs = response.getJSONObject("arguments");
		JSONArray mytorrents = myargs.getJSONArray("torrents");
		// Only the first torrent is read. files, priorities and wanted are parallel arrays indexed
		// by file number.
		JSONObject mytorrent = mytorrents.getJSONObject(0);
		JSONArray files = mytorrent.getJSONArray("files");
		JSONArray priorities = mytorrent.getJSONArray("priorities");
		JSONArray wanted = mytorrent.getJSONArray("wanted");

		ArrayList<TransmissionData> data = new ArrayList<TransmissionData>();
		for (int i = 0; i < files.length(); i++) {
			final TransmissionData torrent = new TransmissionData();
			data.add(torrent);

			JSONObject jsonobject = files.getJSONObject(i);
			torrent.name = jsonobject.getString("name");
			torrent.bytesCompleted = jsonobject.getLong("bytesCompleted");
			torrent.totalSize = jsonobject.getLong("length");
			torrent.priority = priorities.getInt(i);
			torrent.wanted = wanted.getInt(i);
			// The file's index doubles as the file id that TorrentFileToggleJson takes.
			torrent.id = i;
		}
		// A final extra entry carries only the torrent name. Three files give four entries, with
		// the name at index 3.
		final TransmissionData torrent = new TransmissionData();
		torrent.name = mytorrent.getString("name");

		data.add(torrent);
		return data;
	}
	/**Obtain a list of files of a specific torrent.
	 * This list is what you might call a virtual directory
	 * @param wr the OutputStream to write to
	 * @param torrentId The torrent id 
	 * @throws IOException
	 * @throws JSONException
	 */
	public static void TorrentListFilesJson(OutputStream wr, int torrentId)
			throws IOException, JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("method", "torrent-get");
		JSONArray fields = new JSONArray();
		fields.put("files");
		fields.put("name");
		fields.put("priorities");
		fields.put("wanted");
		JSONObject argumentsObject = new JSONObject();
		argumentsObject.put("fields", fields);
		// ids is sent as a single number here, not an array.
		argumentsObject.put("ids", torrentId);
		jsonObject.put("arguments", argumentsObject);
		String jsonString = jsonObject.toString();
		wr.write(jsonString.getBytes());
		wr.flush();
		Log.e(tag, "TorrentListFilesJSON " + jsonString);
	}
	/**
	 * Toggles a file in a torrent from being downloaded or not.
	 * You can consider this a toggle for a file in a virtual directory
	 * @param out OutputStream to write the JSON command to
	 * @param torrentId the torrent id of the torrent
	 * @param fileId the file id (file number inside the torrent)
	 * @throws JSONException
	 * @throws IOException
	 */
	public static void TorrentFileToggleJson(OutputStream out, int torrentId,
			int fileId, boolean flag) throws JSONException, IOException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("method", "torrent-set");
		JSONObject argumentsObject = new JSONObject();
		JSONArray fileIds = new JSONArray();
		fileIds.put(fileId);

		// files-wanted / files-unwanted take a JSONArray of file ids
		if (flag) {
			argumentsObject.put("files-wanted", fileIds);
		} else {
			argumentsObject.put("files-unwanted", fileIds);
		}
		// ids is sent as a single number here, not an array.
		argumentsObject.put("ids", torrentId);
		jsonObject.put("arguments", argumentsObject);
		String jsonstring = jsonObject.toString();
		Log.e(tag, "TorrentToggleFileJson " + jsonstring);
		out.write(jsonstring.getBytes());
		out.flush();
	}
/**
 * Check for JSONSuccess return the result as a boolean
 * @param rd InputStreamReader to read
 * @return true means success, false means failure
 * @throws JSONException
 * @throws IOException when the reply cannot be read
 */
	public static boolean ReadSuccessJson(InputStreamReader rd) throws JSONException, IOException {
		JSONObject response;
		String jsonString=readit(rd);
		response = new JSONObject(jsonString);
		String result= response.getString("result");
		// The comparison ignores letter case. Any other result, including an error message, counts
		// as failure.
		boolean flag = result.toLowerCase(Locale.US).contentEquals("success");
		Log.e(tag, "Result "+result);
		return flag;
	}
}
