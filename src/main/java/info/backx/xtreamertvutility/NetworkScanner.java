/*
 * Lists hosts on the local network that answer a system-info query and returns the chosen one's
 * address to the calling activity. Results come from two scans: an mDNS-style lookup for a service
 * name, used from Ice Cream Sandwich on, and a crude scan that probes hosts .1 to .254 of the
 * device's IPv4 /24, one thread per host. Both paths add rows through AddToList, which posts to
 * the UI thread so the list and adapter change only there. Tapping a row records its position, and
 * the select button returns that row's address as the "address" extra with RESULT_OK.
 */
package info.backx.xtreamertvutility;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Toast;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkScanner extends ListActivity {

	static final String tag="XtreamerTV NWScanner";

	XtreamerTVApplication app;

	NetworkScanner thiz;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thiz=this;
		app=(XtreamerTVApplication) getApplication();

		setContentView(R.layout.network_scanner);

		// QuerySystemInfo dereferences app.sst on every probe, so it is rebuilt here and again
		// before each scan.
		if (app.sst == null) {
			// try to recover ...
			app.sst=new SystemStatus(app);
		}

		files = new ArrayList<FileSpec>();
		aad = new MyAdapter(thiz, files);
		setListAdapter(aad);


		Button b=(Button) findViewById(R.id.networkScanButton);
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (app.sst == null) {
					// try to recover ...
					app.sst=new SystemStatus(app);
				}
				ScanNetwork();
			}
		});

		// -1 means no row picked yet; the select button ignores clicks until a row is tapped.
		selected_position=-1;
		getListView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				selected_position = position;
			}
		});

		b=(Button) findViewById(R.id.networkSelectButton);
		b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (selected_position < 0) return;
				// The shown code only ever adds to files, so a recorded position stays a valid
				// index.
				FileSpec fb = files.get(selected_position);

				Intent resultIntent = new Intent(Intent.ACTION_PICK);
		        resultIntent.putExtra("address", fb.filename);
		        setResult(RESULT_OK, resultIntent);
		 		finish();
			}

		});

		b=(Button) findViewById(R.id.crudeScanButton);
		b.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (app.sst == null) {
					// try to recover ...
					app.sst=new SystemStatus(app);
				}
				ScanNetworkSimple();
			}
		});

	}


	/**
	 * The constructor registers this object as listener and starts the lookup, so creating it is
	 * enough to begin a scan.
	 */
	private class FindNetworkService implements DiscoveryListener {
		public static final String SERVICE_NAME="_blapi._tcp.";


		DiscoverServer query;

		FindNetworkService(){
			query = new DiscoverServer(app);
			query.addListener(this);
			query.setServiceName(SERVICE_NAME);
		    query.lookup();
		}


		@Override
		public void foundServer(ServerDescription info) {
			Log.e(tag, "serviceReply("+info.name+","+ info.address+")" );
			final String address=info.address.toString();
			if (address.startsWith("/")) {
				AddToList(info.name, address.substring(1));
			} else {
				AddToList(info.name, address);
			}
		}

	}

	private void AddToList(final String name, final String address) {
		// Callers are discovery and probe threads, while the ArrayList and adapter must only
		// change on the UI thread.
		this.runOnUiThread(new Runnable() {
			public void run() {
				FileSpec f = new FileSpec();
				f.filename = address;
				f.title = name;
				f.dir = false;
				f.movie = false;
				files.add(f);
				aad.notifyDataSetChanged();
			}
		});
	}


	private int selected_position=-1;
	private MyAdapter aad;
	private ArrayList<FileSpec> files;


	public void ScanNetwork() {
		int androidVersion = Build.VERSION.SDK_INT;
		// The lookup path runs only on API 14 and later; older devices get the crude scan.
		if (androidVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			ScanNetworkMyMDNS();
		} else {
			Toast.makeText(thiz, "Falling back to rude scan", Toast.LENGTH_LONG).show();
			ScanNetworkSimple();
		}
	}


	private void ScanNetworkMyMDNS() {
		Log.e(tag, "ScanNetworkMyMDNS" );
		new FindNetworkService();
	}


	public void ScanNetworkSimple() {
		// Runs on its own thread because interface enumeration and the probes it starts block.
		Thread thread = new Thread(null, ScanNetworkSimpleThread, "Crude network scan");
		thread.start();
	}

	private Runnable ScanNetworkSimpleThread = new Runnable() {

		@Override
		public void run() {

			Log.e(tag, "ScanNetwork start" );
			String myAddress=null;

			try {
				List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface intf : interfaces) {
					Log.e(tag, "ScanNetwork("+intf.getDisplayName()+")" );
					List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
					for (InetAddress addr : addrs) {
						if (!addr.isLoopbackAddress()) {
							byte[] t = addr.getAddress();
							Log.e(tag, "   - " + addr.toString() );
							// A 4-byte address is IPv4. The break leaves only the inner loop, so a
							// later interface's IPv4 address replaces an earlier one.
							if (t.length == 4) {
								myAddress =addr.toString();
								break;
							}
						} else {
							Log.e(tag, "    loopback "+intf.getDisplayName()+" - "+addr.toString() );
						}
					}
				}
			} catch (SocketException e) {
				e.printStackTrace();
			}
			Log.e(tag, "ScanNetwork done" );
			if (myAddress != null) {
				CrudeScan(myAddress.substring(1, myAddress.lastIndexOf('.') + 1));
			}
		}
	};


	private Runnable ScanThread = new Runnable() {
		@Override
		public void run() {
			String tname = Thread.currentThread().getName();
			String myaddr=tname.substring(tname.indexOf('{')+1, tname.indexOf('}'));
			String name = QuerySystemInfo(myaddr);
			if (name != null) {
				Log.e(tag, "ScanThread : found match, "+myaddr);
				AddToList(name, myaddr);
			}
			return;
		}
	};

	private void CrudeScan(String fullAddr) {
		//TODO remove duplicates from list
		Log.e(tag, "ScanNetwork : start crude scan on "+fullAddr);
		long startTime=SystemClock.uptimeMillis();
		// Probes .1 to .254, skipping .0 and .255. The 10 ms pause staggers the starts, so
		// launching alone takes about 2.5 s, and the logged time covers only launching, not the
		// probes.
		for (int i = 1; i < 255; i++) {
			String me = fullAddr+i;
			Thread thread = new Thread(null, ScanThread, "Network scan {"+me+"}");
			thread.start();
			SystemClock.sleep(10);
		}

		Log.e(tag, "ScanNetwork : scan terminated on "+fullAddr+"* , elapsed time is " + (SystemClock.uptimeMillis() - startTime) +" ms" );

	}


	/**
	 * An address counts as a box only if the POST and ReadSystemInfo both succeed; the box's name
	 * is returned. Any exception means no match, and null. All probe threads share app.sst, so the
	 * name is taken under its lock, before another reply replaces it.
	 */
	private String QuerySystemInfo(String test_addr) {

		try {

			// A refused or timed-out connection throws, and the catch turns that into null.
			HttpURLConnection conn = app.sst.SendQueryBasic("POST", SystemStatus.systeminfo, test_addr);
			InputStreamReader in = new InputStreamReader(conn.getInputStream());
			synchronized (app.sst) {
				app.sst.ReadSystemInfo(in);
				return app.sst.BoxName;
			}
		} catch(Exception e) {
		}
		return null;
	}

}
