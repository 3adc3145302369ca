/*
 * Activity showing one cluster's details. onCreate reads the id and area from the "key" bundle (or
 * saved state), takes the cluster from ClusterManager or builds a placeholder with those values,
 * then fills in name, description, type label, id and bulletin. The user-list row starts
 * ClusterUserList with the same two keys, and the exit button asks for confirmation through
 * ClusterManager.askExitCluster.
 */
package com.dorroria;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.CaldeDor.R;
import com.rensabex.PublicObject;
import com.main.CaldeDor;

public class ClusterInfo extends Activity {
	private PublicObject.Cluster mCluster = null;

	/**
	 * Only inflates the cluster_userlist layout; btnUserList starts ClusterUserList, not this
	 * class.
	 */
	public static class cluster_userlist extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.cluster_userlist);
		}
	}
	
	void btnExit() {
		ClusterManager.askExitCluster(this, mCluster);
	}
	
	void btnUserList() {
		Intent intent = new Intent(this, ClusterUserList.class);
		Bundle tb = new Bundle();
		tb.putInt("id", mCluster.dwClusterID);
		tb.putInt("area", mCluster.dwAreaID);
		intent.putExtra("key", tb);
		// Started from CaldeDor.mInstance rather than this activity.
		CaldeDor.mInstance.startActivity(intent);
	}
	
	private Bundle mKey;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("key", mKey);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cluster_info);

		Intent intent = getIntent();
		// A screen recreated after a configuration change gets the bundle back from its saved
		// state, as the intent no longer carries it.
		Bundle tb = mKey = savedInstanceState != null ? savedInstanceState.getBundle("key") : intent.getBundleExtra("key");
		// Missing id or area read as 0.
		int id = tb.getInt("id", 0);
		int area = tb.getInt("area", 0);
		intent.removeExtra("key");
		// getCluster returns null when the manager or its adapter is not set up, which also leads
		// to the placeholder.
		mCluster = ClusterManager.getCluster(id);
		if(mCluster == null){
		    mCluster = new PublicObject.Cluster();
		    mCluster.dwAreaID = area;
		    mCluster.dwClusterID = id;
		    mCluster.sClusterName = String.valueOf(id);
		}
		ImageView btnBack = (ImageView) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.btnUserList);
		ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnUserList();
			}
		});
		
		Button btn = (Button) findViewById(R.id.btnExit);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btnExit();
			}
		});
		
		TextView ttle = (TextView) findViewById(R.id.tvNickName);
		TextView tv = (TextView) findViewById(R.id.tvSignature);
		ttle.setText(mCluster.sClusterName);
		tv.setText(mCluster.getDescription());
		
		ttle = (TextView) findViewById(R.id.tvTypeValue);
		// The label is 2 to the power dwType times 100, then the cluster_type text; dwType 3 gives
		// 8 * 100 = 800.
		ttle.setText(String.valueOf((int)Math.pow(2.0, mCluster.dwType) * 100) + getText(R.string.cluster_type));
		ttle = (TextView) findViewById(R.id.tvIDValue);
		ttle.setText(String.valueOf(mCluster.dwClusterID));
		ttle = (TextView) findViewById(R.id.tvBulletinValue);
		ttle.setText(mCluster.getBulletin());
	}
}
