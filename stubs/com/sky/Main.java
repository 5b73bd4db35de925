// Stand-in for the emulator's own screen (a host program that is not rebuilt here):
// it only shows the game file it was handed.
package com.sky;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class Main extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setText(getIntent().getDataString());
		setContentView(view);
	}
}
