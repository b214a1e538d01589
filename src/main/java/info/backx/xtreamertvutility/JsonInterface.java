/*
 * Builds JSON request bodies for a torrent RPC service and parses its replies into lists of
 * TransmissionData. The list, change and file-list requests each come in two forms. The JsonWriter
 * form leaves the writer open. The OutputStream form wraps the stream, delegates to the first,
 * then closes the writer, which closes the caller's stream as well. Every reader expects the same
 * shape: a top-level object whose first key is "arguments", holding a named payload, optionally
 * followed by "result". Any other first key closes the reader and raises IOException.
 */
package info.backx.xtreamertvutility;

import android.annotation.SuppressLint;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONException;

@SuppressLint("NewApi")
public class JsonInterface {
	/**
	 * Prefixes both the log entries and the IOException messages.
	 */
	static final String tag = "XtreamerTV JsonIface";
	
	/**
	 * Parses the reply to a torrent-add request. Only the first key inside "arguments" is read,
	 * and it must be "torrent-added". Its name, id and hashString go into one TransmissionData,
	 * and other fields are skipped. An empty arguments object yields an empty data list. The
	 * endObject that follows expects no further keys there.
	 */
	public static TransmissionReport ReadStartTorrentJsonStream(InputStreamReader in) throws IOException {
		TransmissionReport result = new TransmissionReport();		
		JsonReader reader = new JsonReader(in);
		ArrayList<TransmissionData> messages = new ArrayList<TransmissionData>();

		reader.beginObject();
		String name = reader.nextName();
		if (!name.equals("arguments")) {
			reader.close();
			throw new IOException(tag+" JSON : no arguments");
		}
		reader.beginObject();
		if (reader.hasNext()) {
			name = reader.nextName();
			if (!name.equals("torrent-added")) {
				reader.close();
				throw new IOException(tag+" JSON : no torrents");
			}
			TransmissionData lData = new TransmissionData();
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if (name.equals("name")) {
					lData.name = reader.nextString();
					Log.e(tag, "name " +lData.name);
				} else if (name.equals("id")) {
					lData.id = reader.nextInt();
					Log.e(tag, "ID " +lData.id);
				} else if (name.equals("hashString")) {
					lData.hashString = reader.nextString();
					Log.e(tag, "hashString " +lData.hashString);
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			messages.add(lData);
		}
		reader.endObject();
		// "result" is optional. When it is present, success is true only for the exact text
		// "success", while message keeps whatever text came, for example an error string.
		if (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("result")) {
				String lResultString = reader.nextString();
				result.success = lResultString.contentEquals("success");
				result.message = lResultString;
				Log.e(tag, "result " +lResultString);
			}
		}

		reader.endObject();
		
		reader.close();
		
		result.data = messages;
		
		return result;
	}
	
	/**
	 * filename takes precedence when both are given, so metainfo is sent only when filename is
	 * null. With both null the writer is closed and IOException is thrown.
	 */
	public static void StartTorrentJson(OutputStream out,String filename,String metainfo) throws IOException, JSONException {
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(out));
		
		//		"method": "torrent-add",
		//		"arguments": {
		//		  "filename" : "http://releases.ubuntu.com/13.04/ubuntu-13.04-desktop-amd64.iso.torrent"

		//		"method": "torrent-add",
		//		"arguments": {
		//		  "metainfo" : "base64-encoded .torrent content"

		writer.beginObject();
		writer.name("method").value("torrent-add");
		writer.name("arguments");
		writer.beginObject();
		if (filename != null) {
			writer.name("filename");
			writer.value(filename);
		} else if (metainfo != null) {
			writer.name("metainfo");
			writer.value(metainfo);
		} else {
			writer.close();
			throw new IOException("Don't know what to send");
		}
		writer.endObject();
		writer.endObject();
		writer.close();		
	}
	
	/**
	 * Builds one TransmissionData per element of the "torrents" array, which must be the first key
	 * of "arguments". Only the fields ListTorrentJson asks for are copied and unknown keys are
	 * skipped. Fields missing from an element keep TransmissionData's defaults, and an empty array
	 * gives an empty list.
	 */
	public static ArrayList<TransmissionData> ReadListTorrentJsonStream(InputStreamReader in) throws IOException {
		JsonReader reader = new JsonReader(in);
		ArrayList<TransmissionData> messages = new ArrayList<TransmissionData>();

		reader.beginObject();
		String name = reader.nextName();
		if (!name.equals("arguments")) {
			reader.close();
			throw new IOException(tag+" JSON : no arguments");
		}
		reader.beginObject();
		name = reader.nextName();
		if (!name.equals("torrents")) {
			reader.close();
			throw new IOException(tag+" JSON : no torrents");
		}
		reader.beginArray();
		while (reader.hasNext()) {
			TransmissionData lData = new TransmissionData();
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if (name.equals("eta")) {
					lData.eta = reader.nextDouble();
				} else if (name.equals("name")) {
					lData.name = reader.nextString();
				} else if (name.equals("id")) {
					lData.id = reader.nextInt();
				} else if (name.equals("totalSize")) {
					lData.totalSize = reader.nextLong();
				} else if (name.equals("isFinished")) {
					lData.isFinished = reader.nextBoolean();
				} else if (name.equals("rateDownload")) {
					lData.rateDownload = reader.nextInt();
				} else if (name.equals("rateUpload")) {
					lData.rateUpload = reader.nextInt();
				} else if (name.equals("percentDone")) {
					lData.percentDone = reader.nextDouble();
				} else if (name.equals("status")) {
					lData.status = reader.nextInt();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			messages.add(lData);
		}
		reader.endArray();
		reader.endObject();
		// The result text is read only to consume it; it has no effect on the returned list.
		if (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("result")) {
				reader.nextString();
			}
		}

		reader.endObject();
		
		reader.close();
		
		return messages;
	}
	

	
	/**
	 * Writes torrent-get with no ids key, asking for exactly the nine fields that
	 * ReadListTorrentJsonStream copies.
	 */
	public static void ListTorrentJson(JsonWriter writer) throws IOException  {
		
		writer.beginObject();
		writer.name("method").value("torrent-get");
		writer.name("arguments");
		writer.beginObject();
		writer.name("fields");
		writer.beginArray();
		writer.value("name");
		writer.value("eta");		// estimated time of arrival
		writer.value("id");
		writer.value("isFinished");
		writer.value("percentDone");
		writer.value("rateUpload");
		writer.value("rateDownload");
		writer.value("totalSize");
		writer.value("status");
		writer.endArray();
		writer.endObject();
		writer.endObject();
	}
	
	public static void ListTorrentJson(OutputStream out) throws IOException, JSONException {
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(out));
		ListTorrentJson(writer);
		writer.close();		
	}
	
	public static void ChangeTorrentJson(OutputStream out,int action,int targetID) throws IOException {
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(out));
		ChangeTorrentJson(writer,action,targetID);
		writer.close();		
	}
		
	/**
	 * Action codes: XtvPauseTorrent, XtvStartTorrent, XtvRemoveTorrent (keeps the data) and
	 * XtvRemoveDeleteTorrent (deletes it). Any other code writes no "method" key.
	 */
	public static void ChangeTorrentJson(JsonWriter writer,int action,int targetID) throws IOException {

		/*
        {
            "method": "torrent-remove",
            "arguments": { "delete-local-data" : true/false,
                           "ids": [1] }
        },
        {
            "method": "torrent-start",
            "arguments": { "ids": [1] }
        },
        {
            "method": "torrent-stop",
            "arguments": { "ids": [1] }
        },
        */
		writer.beginObject();
		// Both remove codes share torrent-remove and differ only in delete-local-data below.
		switch(action) {
		case XtreamerTVApplication.XtvPauseTorrent:
			writer.name("method").value("torrent-stop");
			break;
		case XtreamerTVApplication.XtvStartTorrent:
			writer.name("method").value("torrent-start");
			break;
		case XtreamerTVApplication.XtvRemoveTorrent:
		case XtreamerTVApplication.XtvRemoveDeleteTorrent:
			writer.name("method").value("torrent-remove");
			break;
		}
		writer.name("arguments");
		writer.beginObject();
		// ids holds the single number targetID.
		writer.name("ids").value(targetID);
		if (action == XtreamerTVApplication.XtvRemoveTorrent) {
			writer.name("delete-local-data").value(false);
		} else if (action == XtreamerTVApplication.XtvRemoveDeleteTorrent) {
			writer.name("delete-local-data").value(true);
		}
		writer.endObject();
		writer.endObject();
		
	}
	
	/**
	 * Flattens the reply into one list: for each torrent, one entry per file, followed by one
	 * entry that carries only the torrent's name. File ids come from a counter that starts at 0
	 * and keeps running across torrents, so they follow list order among the files.
	 */
	public static ArrayList<TransmissionData> ReadTorrentListFilesJsonStream(InputStreamReader in) throws IOException {
		JsonReader reader = new JsonReader(in);
		ArrayList<TransmissionData> messages = new ArrayList<TransmissionData>();
		int fileID = 0;

		reader.beginObject();
		String name = reader.nextName();
		if (!name.equals("arguments")) {
			reader.close();
			throw new IOException(tag+" JSON : no arguments");
		}
		reader.beginObject();
		name = reader.nextName();
		if (!name.equals("torrents")) {
			reader.close();
			throw new IOException(tag+" JSON : no torrents");
		}
		reader.beginArray();
		while (reader.hasNext()) {
			TransmissionData lData = new TransmissionData();
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if (name.equals("name")) {
					// torrent name
					lData.name = reader.nextString();
					
				} else if (name.equals("files")) {
					reader.beginArray();
					while (reader.hasNext()) {
						reader.beginObject();
						TransmissionData fData = new TransmissionData();
						// The file's length is stored in totalSize.
						fData.id = fileID++;
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals("bytesCompleted")) {
								fData.bytesCompleted = reader.nextLong();
							} else if (name.equals("name")) {
								fData.name = reader.nextString();
							} else if (name.equals("length")) {
								fData.totalSize = reader.nextLong();
							} else {
								reader.skipValue();								
							}
						}
						reader.endObject();
						messages.add(fData);
					}
					reader.endArray();

				} else if (name.equals("wanted")) {
					// wanted values are matched to entries by position from the start of the list.
					// With files [a, b] and wanted [1, 0], a gets 1 and b gets 0. This needs
					// "files" to come earlier in the same object, because otherwise messages.get
					// throws IndexOutOfBoundsException.
					reader.beginArray();
					int i = 0;
					while (reader.hasNext()) {
						messages.get(i).wanted = reader.nextInt();
						i++;
					}
					reader.endArray();

				} else if (name.equals("priorities")) {
					// Matched by position, the same way as wanted.
					reader.beginArray();
					int i = 0;
					while (reader.hasNext()) {
						messages.get(i).priority = reader.nextInt();
						i++;
					}
					reader.endArray();
					
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			// The torrent's own entry goes after its files.
			messages.add(lData);
		}
		reader.endArray();
		reader.endObject();
		if (reader.hasNext()) {
			name = reader.nextName();
			if (name.equals("result")) {
				reader.nextString();
			}
		}

		reader.endObject();
		
		reader.close();
		
		return messages;
	}

	
	/**
	 * Asks for the single torrent targetID, with the four fields that
	 * ReadTorrentListFilesJsonStream reads.
	 */
	public static void TorrentListFilesJson(JsonWriter writer,int targetID) throws IOException  {
		
		/*
    "method": "torrent-get",
    "arguments": {
        "ids": "{745d6d12687ff3f95dc6747771561733e0006140}",
        "fields": ["files"],
        "fields": ["name"],
        "fields": ["priorities"],
        "fields": ["wanted"]
    }
		
	},
		 */		
		writer.beginObject();
		writer.name("method").value("torrent-get");
		writer.name("arguments");
		writer.beginObject();
		writer.name("ids").value(targetID);
		writer.name("fields");
		writer.beginArray();
		writer.value("files");
		writer.value("name");
		writer.value("priorities");
		writer.value("wanted");
		writer.endArray();
		writer.endObject();
		writer.endObject();
	}
	
	public static void TorrentListFilesJson(OutputStream out,int targetID) throws IOException {
		JsonWriter writer = new JsonWriter(new OutputStreamWriter(out));
		TorrentListFilesJson(writer,targetID);
		writer.close();		
	}
}
