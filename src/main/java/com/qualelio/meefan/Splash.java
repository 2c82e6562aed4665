/*
 * Shows the splash layout and waits for its OK button. Pressing it opens PandoraEntry and finishes
 * this activity, so Back will not come back to the splash.
 */
package com.qualelio.meefan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import io.dcloud.PandoraEntry;

/**
 * 启动闪频画面
 * */
public class Splash extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_layout);
		initViews(this);
	}
	
	protected void initViews(Context context) {
		this.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start();
			}
		});		
	}
	
	protected void start() {
		Intent intent = new Intent(this, PandoraEntry.class);
		startActivity(intent);
		finish();
	}
}
