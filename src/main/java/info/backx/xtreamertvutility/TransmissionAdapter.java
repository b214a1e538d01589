package info.backx.xtreamertvutility;

import android.app.ListActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

/**
 * Lists TransmissionData rows. showFiles switches between the per-file view (wanted, priority,
 * size) and the torrent view (ETA, size, status).
 */
public class TransmissionAdapter extends BaseAdapter {

	private List<TransmissionData> list;	
	private ListActivity act;
	private XtreamerTVApplication app;
	private boolean showFiles;
	
	public TransmissionAdapter(ListActivity activity, List<TransmissionData> l1, boolean files) {
		act = activity;
		app = (XtreamerTVApplication)activity.getApplication();
		list = l1;
		showFiles = files;
	}
	
	@Override
	public int getCount() {
		return list==null?0:list.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list yields Integer 0 rather than a row.
		return list==null?0:list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder;
		TransmissionData M = list.get(position); 
		View view = convertView;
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
		
		if (l.isItemChecked(position))
			holder.ll.setBackgroundColor(0xFFFFFF00);  // opaque yellow argb
		else
		    holder.ll.setBackgroundColor(0xFFFFFFFF);  // opaque white argb
		
		if (M.name != null)
			holder.t1.setText(M.name);
		else
			holder.t1.setText(" ");
		
		// status indexes app.torrentActivity, so it must be a valid index into that array.
		String status_string = ", " + app.torrentActivity[M.status].status;
		
		if (showFiles) {
			holder.t2.setText("wanted : " + M.wanted + ", prio " + M.priority + ", size " + M.totalSize);
			// A totalSize of 0 shows 0% rather than dividing by zero; 512 of 2048 bytes shows 25.
			int p = (M.totalSize == 0) ? 0 : (int)(M.bytesCompleted * 100 / M.totalSize);
			holder.pb.setProgress(p);
		} else {
			if (M.eta > 3600)
			{
				// n counts tenths of an hour: an eta of 5400 s gives n = 15 and shows "1.5 h".
				long n = Math.round(M.eta / 360);
				holder.t2.setText(
						"ETA : " +
						Double.toString(n / 10.0) +
						" h, size : " +
						Long.toString(M.totalSize / 1024 / 1024) +
						" MB" +
						status_string
						);
			} else if (M.eta > 60) {
			
				// n counts tenths of a minute: 150 s gives n = 25 and shows "2.5 m".
				long n = Math.round(M.eta / 6);
				holder.t2.setText(
						"ETA : " +
								Double.toString(n / 10.0) +
								" m, size : " +
								Long.toString(M.totalSize / 1024 / 1024) +
								" MB" +
								status_string);
				
			} else
				holder.t2.setText(
						"ETA : " +
						Double.toString(M.eta) +
						" s, size : " +
						Long.toString(M.totalSize / 1024 / 1024) +
						" MB" +
						status_string);
			
			// percentDone is scaled by 100, so 0.42 sets the bar to 42.
			holder.pb.setProgress((int)(100 * M.percentDone));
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
