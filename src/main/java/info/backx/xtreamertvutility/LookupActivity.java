/*
 * Shows a grid with one button per server entry from the application. Pressing one fetches that
 * show's page over HTTPS in a background task and builds rows of release titles with magnet or
 * torrent buttons below the grid. Parsing runs off the UI thread, and each view change is posted
 * back with runOnUiThread, so AddShowTitle and AddTorrent run in the order the decoders find
 * items. Those two methods share the current row nr, the last button, its layout params and the
 * row and button counters, so a link button lands in the row of the latest title. Pressing a link
 * button hands its URL to MagnetAsyncTask.
 */
package info.backx.xtreamertvutility;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import info.backx.xtreamertvutility.XtreamerTVApplication.XtvUrlType;

public class LookupActivity extends Activity implements UIFeedbackInterface {

	final static String tag = "XtreamerTV Lookup";

	private Activity thiz;
	private GridLayout gl;
	private RelativeLayout nr;
	private RelativeLayout parent;
	private ImageButton button;
	private ImageButton previous;
	private int row_number;
	private int button_number;
	RelativeLayout.LayoutParams lp;
	RelativeLayout.LayoutParams previous_lp;
	private XtreamerTVApplication app;
	private ArrayList<FileSpec> Buttons;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lookup);
		
		thiz = this;
		
		this.app = (XtreamerTVApplication) this.getApplication();
		app.la = this;
		this.button = null;
		this.previous = null;
		row_number = 0;
		button_number = 0;
		Buttons = new ArrayList<FileSpec>();		

		final Button manage_shows_button = (Button)findViewById(R.id.manageShowsButton);
		manage_shows_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent nextScreen = new Intent(thiz, ManageShowsActivity.class);
				startActivity(nextScreen);
			}
		});

		final Button add_shows_button = (Button) findViewById(R.id.addShowsButton);
		add_shows_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent nextScreen = new Intent(thiz, AddShowActivity.class);
				startActivity(nextScreen);
			}
		});			

		gl = (GridLayout) findViewById(R.id.lookupGrid);
		
		this.Buttons = app.LoadInternetServers();
		for (FileSpec f : this.Buttons) {
			ShowButton(f);
		}

		// With nr null, the first title row is placed below the grid.
		this.nr = null;
		this.parent = (RelativeLayout) findViewById(R.id.lookupRL);
	}

	
	/**
	 * The tag f.filename is passed by ShowNameClick to OnClickTask, either as a full URL or as a
	 * show path segment.
	 */
	void ShowButton(FileSpec f) {
		Button b = new Button(thiz);
		b.setText(f.title);
		b.setTag(f.filename);
		b.setOnClickListener(ShowNameClick);
		gl.addView(b);		
	}
	
	void UpdateButtonList(ArrayList<FileSpec> f) {
		gl.removeAllViews();
		for (FileSpec fx : f) {
			ShowButton(fx);
		}
	}
	
	private OnClickListener ShowNameClick = new OnClickListener() {
    public void onClick(View v) {
    	String url = (String) v.getTag();
    	
    	Log.e(tag, "Show name button clicked, tag {"+url+"}");
       new OnClickTask().execute(url);
    }
	};

	/**
	 * Shared by every link button. The tag set in AddTorrent is handed to a new MagnetAsyncTask,
	 * one task per click.
	 */
	private OnClickListener ButtonClick =  new OnClickListener() {
    public void onClick(View v) {
    	String url = (String) v.getTag();
    	Log.e(tag, "Button clicked, tag {"+url+"}");
		MagnetAsyncTask task = new MagnetAsyncTask((LookupActivity)thiz);
		Log.e(tag, "Before task.execute("+url+")");
		task.execute(url);
    }
};
	
	private class OnClickTask extends AsyncTask<String, Void, Void> {

		/**
		 * A first argument starting with "http" is used as is. Any other value becomes the server
		 * URL + "/shows/" + value + "/", so "42" gives <server>/shows/42/. With no argument a
		 * fixed show path is used. The cast to HttpsURLConnection requires the final URL to be
		 * https.
		 */
		@Override
		protected Void doInBackground(String... url) {
			URL u;
			HttpsURLConnection c = null;
		 	
			try {
				Log.e(tag, "Starting query ... ");
				String new_url = app.getServerUrl();
				if (url.length > 0) {
					if (url[0].startsWith("http")) {
						new_url = url[0];
					} else {
						new_url = new_url + "/shows/" + url[0]+"/";
					}
				} else {
					 new_url = new_url + "/shows/1108/";					
				}

				u = new URL(new_url);
				c = (HttpsURLConnection) u.openConnection();
			  c.setDoOutput(true);
			  // POST with an empty body. A status of 300 or more becomes an IOException that is
			  // only logged, so no rows are added.
			  c.setRequestMethod("POST");

			  final int response_code = c.getResponseCode();
				Log.e(tag, "getResponseCode -> "+response_code);
				if (response_code >= 300) {
					 throw new java.io.IOException("Status code "+response_code);
				}
				InputStream in = c.getInputStream();
				// A null charset lets Jsoup detect the encoding, and new_url resolves relative
				// links. Both decoders read the same document, so a page matching both layouts
				// gets rows from each.
				Document doc = Jsoup.parse(in,null,new_url);
				Decoder1(doc);
				Decoder2(doc);
			} catch (UnknownHostException e) {
				Log.e(tag, "UnknownHostException "+e.getMessage());
				e.printStackTrace();
			} catch (MalformedURLException e) {
				Log.e(tag, "MalformedURLException "+e.getMessage());
				e.printStackTrace();
			} catch (IOException e) {
				Log.e(tag, "IOException "+e.getMessage());
				e.printStackTrace();
			} finally {
				Log.e(tag, "... finally ");
				// releases the page's stream and the connection
				if (c != null) {
					c.disconnect();
				}
			}
			return null;
		}
		
	}
	
	/**
	 * The row's id is 14593280 + row_number * 100, and AddTorrent adds the button number to it.
	 * Row 2 gets 14593480 and its third button 14593483, so ids stay distinct while a row holds
	 * fewer than 100 buttons. Clearing previous and button makes the next button the row's first.
	 */
	private void AddShowTitle(String title, String age) {
		this.row_number++;
		this.button_number = 0;
		RelativeLayout nr_old = this.nr;
		this.nr = new RelativeLayout(thiz);
    this.nr.setId(14593280+row_number*100);
    
    lp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    
    if (nr_old != null) {
        lp.addRule(RelativeLayout.BELOW, nr_old.getId());
    } else {
        lp.addRule(RelativeLayout.BELOW, R.id.lookupGrid);
    }

    this.parent.addView(this.nr,lp);
    TextView tv = new TextView(thiz);
    tv.setText(title);
    
    nr.addView(tv);
    
    this.previous = null;
    this.button = null;
	}
	
	/**
	 * Needs a title row first, because with nr null, addView throws NullPointerException. The
	 * newest button is pinned to the right edge, and the one before it is moved to its left, so
	 * buttons fill the row from right to left. Types other than magnet and torrent get no image.
	 */
	private void AddTorrent(String url,XtvUrlType type) {
		
		this.button_number++;
    int button_id = 14593280+row_number*100+button_number;

    this.previous = this.button;
    
    this.button = new ImageButton(thiz);
    this.button.setOnClickListener(ButtonClick);
    
    this.button.setId(button_id);
  	this.button.setTag(url);
  	switch (type) {
  	case XtvUrlTypeMagnet: this.button.setImageResource(R.drawable.ic_magnet); break;
  	case XtvUrlTypeTorrent: this.button.setImageResource(R.drawable.ic_torrent); break;
  	default: break;
  	}
    
		// For a row's first button this holds the row's params, which are left alone because
		// previous is null.
		previous_lp = lp;
    lp = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    nr.addView(button,lp);
    if (previous != null) {
    		// the previous button moves to the left of the new one
    		previous_lp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        previous_lp.addRule(RelativeLayout.LEFT_OF, button.getId());
    }
	}

	@Override
	public void StopMe() {
		
	}

	/**
	 * Posts to the UI thread, so background tasks may call it. The message is always logged, and
	 * it is shown as a toast only when toast is true.
	 */
	@Override
	public void publish(final String message,final boolean toast) {
		
		runOnUiThread(new Runnable() {
	     public void run() {
			Log.e(tag,"Publish("+message+")");
		  	if (toast) {
		  		Toast.makeText(thiz, message, Toast.LENGTH_LONG).show();

		  	}
	     }
		});
	}
	
	static final String title_search_string = "Show Releases";
	/**
	 * Uses only the last table that has a td starting with title_search_string. In each
	 * forum_header_border row of that table, a link with text starts a title row. A link without
	 * text becomes a button if its href starts with "magnet:" or ends with ".torrent".
	 */
	private void  Decoder1(Document doc ) {
		Elements all_tables = doc.select("table");
		Boolean title_found = false;
		for (int i=all_tables.size()-1;i>=0 && !title_found ;i--) {
			Element t = all_tables.get(i);
			Elements all_td = t.select("td");
			for (Element td : all_td) {
				if (td.text().startsWith(title_search_string)) {
					title_found = true;
				}
			}
			if (title_found) {
				 Elements all_tr = t.select("tr");
				 for (Element tr : all_tr) {
				 	if (tr.hasClass("forum_header_border")) {
					 	Elements all_a = tr.select("a");
					 	for (Element a : all_a) {
					 		String href = a.attr("href");
					 		String title = a.text();
					 		if (title.length() != 0) {
					 			// its a new title
				 			
					 			// find out how old this title was: first sibling without links
					 			Element p = a.parent();
					 			Element s = null;
					 			// Walks from the link's parent through the next siblings while the
					 			// current element contains a link. It stops at the first element
					 			// without links, or at the last sibling, and that element's text
					 			// becomes the age.
					 			do {
					 				Elements tmp_a = p.select("a");
					 				s = p.nextElementSibling();
					 				if (s != null) {
					 					if (tmp_a != null && tmp_a.size() != 0) {
					 						p = s;
					 					} else {
					 						break;
					 					}
					 				} else break;
					 			} while (true);
					 			
					 			String age = p.text();
					 			
					 			runOnUiThread(new Runnable() {
								     public void run() {
								      AddShowTitle(title, age);
								     }
					 			});

					 		} else {
					 			// its a torrent or magnet link
					 			XtvUrlType type = XtvUrlType.XtvUrlTypeUnknown;
					 			if (href.startsWith("magnet:")) {
					 				type = XtvUrlType.XtvUrlTypeMagnet;
					 			} else if (href.endsWith(".torrent")) {
					 				type = XtvUrlType.XtvUrlTypeTorrent;
					 			}
					 			
					 			if (type != XtvUrlType.XtvUrlTypeUnknown) {
					 				final XtvUrlType final_type = type;
					 				runOnUiThread(new Runnable() {
									     public void run() {
									      AddTorrent(href,final_type);
									     }
						 			});
					 			}
					 		}
					 	}
					}
				}
			}
			
		}
		
		DoneAddingTorrents();
	}
	
	/**
	 * Each anchor with href "#" whose onclick holds quoted 'name' and 'magnet' values becomes its
	 * own row, with an empty age and one magnet button.
	 */
	private void  Decoder2(Document doc ) {
		Elements all_a = doc.select("a");
		Boolean title_found = false;
		for (int i=0;i<all_a.size() && !title_found ;i++) {
			Element a = all_a.get(i);
		 	String href = a.attr("href");
		 	
		 	if (href != null && href.length() != 0 && href.equalsIgnoreCase("#")) {
		 		String onClick = a.attr("onclick");
		 		
		 		int start_index = onClick.indexOf("'name'");
		 		// A link without both quoted parts is no release.
		 		if (start_index < 0 || onClick.indexOf("'magnet'") < 0) {
		 			continue;
		 		}
		 		// A value is the text between the first pair of single quotes after its key's
		 		// colon, URL-decoded as UTF-8. For 'name': 'Foo+Bar%21' the title is "Foo Bar!".
		 		// An unclosed quote skips the anchor.
		 		start_index = onClick.indexOf(":",start_index);
		 		start_index = onClick.indexOf("'",start_index);
		 		start_index++;
		 		int end_index = onClick.indexOf("'",start_index);
		 		if (end_index < 0) {
		 			continue;
		 		}
		 		String f_final_title;
		 		try {
					 f_final_title = URLDecoder.decode(onClick.substring(start_index, end_index),"utf-8");
				} catch (UnsupportedEncodingException e) {
					f_final_title = onClick.substring(start_index, end_index);
				}

		 		
		 		start_index = onClick.indexOf("'magnet'");
		 		start_index = onClick.indexOf(":",start_index);
		 		start_index = onClick.indexOf("'",start_index);
		 		start_index++;
		 		end_index = onClick.indexOf("'",start_index);
		 		if (end_index < 0) {
		 			continue;
		 		}
		 		String f_final_magnetlink;
		 		try {
		 			f_final_magnetlink = URLDecoder.decode(onClick.substring(start_index, end_index),"utf-8");
				} catch (UnsupportedEncodingException e) {
					f_final_magnetlink = onClick.substring(start_index, end_index);
				}
			 	
			 	// its a title

			 	final String final_title = f_final_title;
			 	final String final_magnetlink = f_final_magnetlink;
			 	
	 			// Both views are posted in one Runnable, so no other row can start between them.
	 			runOnUiThread(new Runnable() {
				     public void run() {
				      AddShowTitle(final_title,"");
				      AddTorrent(final_magnetlink,XtvUrlType.XtvUrlTypeMagnet);
				     }
				});
			}
		}
		
		DoneAddingTorrents();
	}	
	
	private void DoneAddingTorrents() {
		
	}

}
