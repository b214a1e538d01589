package info.backx.xtreamertvutility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks for a show's name and its URL or show id, and hands them to ManageShowsActivity, which adds
 * the entry.
 */
public class AddShowActivity extends Activity {

	private EditText nameET;
	private EditText urlET;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_show);
		nameET = (EditText) findViewById(R.id.addShowNameET);
		urlET = (EditText) findViewById(R.id.addShowUrlET);
		Button b = (Button) findViewById(R.id.addShowButton);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent(AddShowActivity.this, ManageShowsActivity.class);
				in.putExtra("name", nameET.getText().toString());
				in.putExtra("url", urlET.getText().toString());
				startActivity(in);
				finish();
			}
		});
	}
}
