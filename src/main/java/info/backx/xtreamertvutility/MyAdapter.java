/*
 * Adapts a list of FileSpec entries to file_list_item rows with two text views. Each row's views
 * are found once and kept in a Holder set as the row's tag, so recycled rows skip the lookup. A
 * row is shown one of three ways: a directory with its URL-decoded file name, a movie with its
 * decoded title, or any other entry with its raw title and file name.
 */
package info.backx.xtreamertvutility;

import android.app.ListActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

public class MyAdapter extends BaseAdapter {
	
	private List<FileSpec> list;
	private ListActivity la;
	static final String tag = "XtreamerTVUtility MyAdapter";
	
	public MyAdapter(ListActivity la, List<FileSpec> list) {
		this.la = la;
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// With no list, the item is the boxed Integer 0, not a FileSpec.
		return list == null ? 0 : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it changes when rows move.
		return position;
	}

	class Holder{
		LinearLayout ll;
		TextView t1, t2;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileSpec fs = list.get(position);

		Holder holder;

		if(convertView==null){
			convertView = la.getLayoutInflater().inflate(R.layout.file_list_item, parent, false);

			holder = new Holder();

			holder.ll =  (LinearLayout) convertView.findViewById(R.id.fileListItemLinearLayout);
			holder.t1 = (TextView) convertView.findViewById(R.id.directoryEditText);
			holder.t2 = (TextView) convertView.findViewById(R.id.displayEditText);

			convertView.setTag(holder);
		}else{
			holder = (Holder) convertView.getTag();
		}

		if ( fs.dir ) {
			holder.t2.setText("dir"); // Just so it is not empty
			try {
				// If UTF-8 decoding is not supported, the platform default decode is tried. A
				// failure there is only logged and leaves the recycled row's old text.
				holder.t1.setText(URLDecoder.decode(fs.filename, "utf-8"));
			} catch (UnsupportedEncodingException uee) {
				try {
					holder.t1.setText(URLDecoder.decode(fs.filename));
				} catch (Exception e) {
					Log.e(tag, "URLDecoder.decode not supported without locale?");
				}
			}
			
		} else if ( fs.movie ) {
			if ( fs.title != null ) {
				try {
					holder.t1.setText(URLDecoder.decode(fs.title, "utf-8"));
				} catch (UnsupportedEncodingException uee) {
					try {
						holder.t1.setText(URLDecoder.decode(fs.title));
					} catch (Exception e) {
						Log.e(tag, "URLDecoder.decode not supported without locale?");
					}
				}
			} else if ( fs.filename != null ) {
				// Without a title the file name is shown undecoded, and "?" when both are null.
				holder.t1.setText(fs.filename);
			} else {
				holder.t1.setText("?");
			}
			holder.t2.setText(" ");
		} else {
			holder.t1.setText(fs.title);
			holder.t2.setText(fs.filename);
		}

		return convertView;

	}

}
