/*
 * Feeds a ListActivity's ListView with rows built from a list of TransmissionData. Row views are
 * reused through a Holder kept in each view's tag. Each row has a name line, a detail line and a
 * progress bar, and turns yellow when the list marks it checked. With showFiles set, the detail
 * line shows a file's wanted flag, priority and size, and progress comes from completed bytes.
 * Otherwise it shows a formatted ETA, the size in MB and a status text from the application's
 * torrentActivity table, and progress comes from percentDone.
 */
package info.backx.xtreamertvutility;

import android.app.ListActivity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class TransmissionAdapter extends BaseAdapter {

	private List<TransmissionData> list;	
	private ListActivity act;
	private XtreamerTVApplication app;
	private boolean showFiles;
	
	public TransmissionAdapter(ListActivity activity, List<TransmissionData> list, boolean files) {
		act = activity;
		app = (XtreamerTVApplication)activity.getApplication();
		this.list = list;
		showFiles = files;
	}
	
	@Override
	public int getCount() {
		// A null list shows as empty.
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		return list==null?0:list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		TransmissionData td = list.get(position); 
		View view = convertView;
		// The parent must be a ListView, as in a ListActivity, so the checked state can be read.
		ListView l = (ListView)parent;
		
		if (convertView == null) {
		
			view = act.getLayoutInflater().inflate(R.layout.transmission_list_item, 
					                 		       parent, 
					                 		       false);
		
			holder = new Holder();
			holder.ll = (LinearLayout)view.findViewById(R.id.transmissionItemLinearLayout);
			holder.t1 = (TextView)view.findViewById(R.id.transmissionItem1);
			holder.t2 = (TextView)view.findViewById(R.id.transmissionItem2);
			holder.pb = (ProgressBar)view.findViewById(R.id.progressBar1);
			
			view.setTag(holder);
			
		} else {
			
			holder = (Holder)view.getTag();
		}
		
		// The color is set on every bind because a recycled view keeps the last row's color.
		if (l.isItemChecked(position))
			holder.ll.setBackgroundColor(Color.YELLOW);
		else
		    holder.ll.setBackgroundColor(Color.WHITE);
		
		if (td.name != null)
			holder.t1.setText(td.name);
		else
			holder.t1.setText(" ");
		
		// td.status indexes app.torrentActivity, so it must lie within that array.
		String status_string = ", " + app.torrentActivity[td.status].status;
		
		if (showFiles) {
			holder.t2.setText("wanted : " + td.wanted + ", prio " + td.priority + ", size " + td.totalSize);
			// Gives a whole percent from bytes: 512 of 2048 gives 25, and a zero total shows 0.
			int p = (td.totalSize == 0) ? 0 : (int)(td.bytesCompleted * 100 / td.totalSize);
			holder.pb.setProgress(p);
		} else {
			if (td.eta > 3600)
			{
				// n counts tenths of an hour: an eta of 5400 s gives n = 15 and shows "1.5 h".
				long n = Math.round(td.eta / 360);
				holder.t2.setText(
						"ETA : " +
						Double.toString(n / 10.0) +
						" h, size : " +
						Long.toString(td.totalSize / 1024 / 1024) +
						" MB" +
						status_string
						);
			} else if (td.eta > 60) {
			
				// n counts tenths of a minute: 150 s gives n = 25 and shows "2.5 m".
				long n = Math.round(td.eta / 6);
				holder.t2.setText(
						"ETA : " +
								Double.toString(n / 10.0) +
								" m, size : " +
								Long.toString(td.totalSize / 1024 / 1024) +
								" MB" +
								status_string);
				
			} else
				holder.t2.setText(
						"ETA : " +
						Double.toString(td.eta) +
						" s, size : " +
						Long.toString(td.totalSize / 1024 / 1024) +
						" MB" +
						status_string);
			
			// percentDone is scaled as a fraction, so 0.42 gives 42.
			holder.pb.setProgress((int)(100 * td.percentDone));
		}
		
		return view;
	}
	
	class Holder {
		LinearLayout ll;
		TextView t1;
		TextView t2;
		ProgressBar pb;
	}

}
