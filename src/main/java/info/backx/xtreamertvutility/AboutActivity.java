/*
 * Inflates the about layout when created and wires its one button to finish(), which closes the
 * screen; the activity keeps no state of its own.
 */
package info.backx.xtreamertvutility;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * Shows the about texts; its button closes it.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.xtreamer_about);
		Button b = (Button) findViewById(R.id.aboutButton);
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
}
