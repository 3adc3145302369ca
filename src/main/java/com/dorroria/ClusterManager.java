/*
 * Static hub for cluster features around a singleton mInstance that owns the list adapter and list
 * view. inital must run before the static handlers, since they dereference
 * mInstance.mClusterListAdapter without checks. initalClusterList downloads the list on a timer
 * thread and posts it to Platform.mHandler; handleCluster reads such a message's list and adds
 * each entry. Incoming messages refresh ClusterChatDialog when it shows that cluster, otherwise
 * they raise the unread count and update the recent list. ClusterChatDialog and ClusterInfo are
 * started with a "key" bundle holding "id" (and "area" for info).
 */
package com.dorroria;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.CaldeDor.R;
import com.common.ChatMessage;
import com.common.UIHelper;
import com.rensabex.FtpService;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;
import com.main.CaldeDor;
import com.main.RecentAdapter;
import com.draverix.PeerManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ClusterManager {
	/**
	 * Context menu item ids, matched in onContextItemSelected.
	 */
	public static final int MENU_CLUSTER_VIEW = Menu.FIRST;
	public static final int MENU_CLUSTER_EXIT = Menu.FIRST + 1;
	public static ClusterManager mInstance;
	public ClusterListAdapter mClusterListAdapter;
	public ListView mClusterListView;
	/**
	 * Timer thread named "Cluster" that runs the list download off the UI thread.
	 */
	public Timer mTimer = new Timer("Cluster");
	
	public AdapterView.OnItemClickListener mClusterListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			PublicObject.Cluster cluster = (PublicObject.Cluster)mClusterListAdapter.getItem(position);
			if(cluster == null) return;
			ClusterManager.showCluster(cluster.dwClusterID);
		}
	};
	
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing chat screen in the task.
	 */
	public static void showCluster(int clusterID) {
		Intent intent = new Intent(CaldeDor.mInstance, ClusterChatDialog.class);
		Bundle tb = new Bundle();
		tb.putInt("id", clusterID);
		intent.putExtra("key", tb);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		CaldeDor.mInstance.startActivity(intent);
	}
	
	/**
	 * Null when the manager, its adapter or the cluster is missing.
	 */
	public static PublicObject.Cluster getCluster(int dwID) {
		if(mInstance != null) {
			if(mInstance.mClusterListAdapter != null) {
				return mInstance.mClusterListAdapter.getCluster(dwID);
			}
		}
		return null;
	}
	
	/**
	 * Reuses the add_friend layout: edIP holds the cluster id and edPort the message. The dialog
	 * is sized to 80% of display width and 60% of height; 1080 x 1920 gives 864 x 1152.
	 */
	public static void joinCluster(Context parent, int clusterid) {
		final EditText mUserID;
		final EditText mMessage;
		final Dialog dialog = new Dialog(parent);
		
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.add_friend);
	    Window window = dialog.getWindow();
	    Display d = CaldeDor.mInstance.getWindowManager().getDefaultDisplay();
	    WindowManager.LayoutParams p = window.getAttributes();
	    p.height = (int)(d.getHeight() * 0.6); 
	    p.width = (int)(d.getWidth() * 0.8); 
	    window.setAttributes(p);
		
		TextView tvTitle = (TextView)dialog.findViewById(R.id.txTitle);
		mUserID = (EditText)dialog.findViewById(R.id.edIP);
		mMessage = (EditText)dialog.findViewById(R.id.edPort);
		tvTitle.setText(R.string.join_cluster);
		// Only positive ids are prefilled.
		if(clusterid > 0) {
			mUserID.setText(Integer.toString(clusterid));
		}
		Button btn = (Button) dialog.findViewById(R.id.btnOk);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strId = mUserID.getText().toString();
				String strMsg = mMessage.getText().toString();
				// A known id shows cluster_has and keeps the dialog open; a new positive id is
				// sent with join_cluster and closes it; an empty or non-positive id falls through
				// to id_no_null.
				if(strId.length() > 0) {
					int dwID = UtilityTools.strToInt(strId);
					if(getCluster(dwID) != null) {
					    CaldeDor.mInstance.showTooltip(R.string.cluster_has);
					    return;
					}else if(dwID > 0) {
						Platform.mInstance.join_cluster(0, dwID, strMsg, false);
					    dialog.dismiss();
					    return;
					}
				}
				CaldeDor.mInstance.showTooltip(R.string.id_no_null);
			}
		});

		btn = (Button) dialog.findViewById(R.id.btnCancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * Local removal only: drops the cluster from the list and closes its chat if open;
	 * askExitCluster makes the Platform call first.
	 */
	public static void exitCluster(int clusterID)
	{
		mInstance.mClusterListAdapter.delCluster(clusterID);
		if((ClusterChatDialog.mInstance != null)
			 && ClusterChatDialog.mInstance.isCluster(clusterID)) {
			ClusterChatDialog.mInstance.finish();
		}
	}
	
	public static void askExitCluster(Context parent, final PublicObject.Cluster cluster) {
	    String ttl = String.format(CaldeDor.mInstance.getString(R.string.exit_cluster_verify), cluster.sClusterName);
	    AlertDialog.Builder build = new AlertDialog.Builder(parent);
	    build.setTitle(ttl);
	    build.setPositiveButton(parent.getText(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Tells Platform first, then removes the cluster locally.
				Platform.mInstance.exit_cluster(cluster.dwAreaID, cluster.dwClusterID);
				ClusterManager.exitCluster(cluster.dwClusterID);
			}
		});
	    build.setNegativeButton(parent.getText(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					  dialog.dismiss();
			}
		});
	    build.show();
	}
	
	public static void infoCluster(int dwAreaID, int dwClusterID)
	{
		CaldeDor parent = CaldeDor.mInstance;
		Bundle tb = new Bundle();
		Intent intent = new Intent(parent, ClusterInfo.class);
		tb.putInt("id", dwClusterID);
		tb.putInt("area", dwAreaID);
		intent.putExtra("key", tb);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		CaldeDor.mInstance.startActivity(intent);
	}
	
	/**
	 * Must run before the handlers below, which read mClusterListAdapter.
	 */
	public void inital() {
		mClusterListAdapter = new ClusterListAdapter(CaldeDor.mInstance);
		mClusterListView = UIHelper.createListView(mClusterListAdapter);
		mClusterListView.setOnItemClickListener(mClusterListener);
	}

	/**
	 * Downloads only when the list is empty. The call runs on the timer thread after 500 ms, and
	 * its result is handed to Platform.mHandler as retCluster.
	 */
	public void initalClusterList() {
		if(mClusterListAdapter.getCount() == 0) {
			TimerTask task = new TimerTask() {
				@Override
				public void run() {
					ArrayList<PublicObject.Cluster> clArray = new ArrayList<PublicObject.Cluster>();
					Platform.mInstance.download_cluster(clArray);
					Message msg = Message.obtain();
					// cluster list downloaded, handled on the UI thread
					msg.what = Platform.retCluster;
					msg.obj = clArray;
					Platform.mHandler.sendMessage(msg);
				}
			};
			mTimer.schedule(task, 500);
		}
	}
	
	/**
	 * Clusters are added without checking for an existing id; since each goes to the front, a
	 * downloaded [A, B, C] shows as C, B, A.
	 */
	public static void handleCluster(Message msg) {
		@SuppressWarnings("unchecked")
		ArrayList<PublicObject.Cluster> clArray = (ArrayList<PublicObject.Cluster>)msg.obj;
		for(int i = 0; i < clArray.size(); i++) {
			PublicObject.Cluster cluster = clArray.get(i);
			mInstance.mClusterListAdapter.addCluster(cluster);
		}
		CaldeDor.mInstance.mRecentAdapter.notifyDataSetChanged();
	}
	
	/**
	 * arg2 carries the cluster id; messages for clusters not in the list are dropped.
	 */
	public static void handleClusterMessage(Message msg) {
		int toID = msg.arg2;
		PublicObject.Cluster cl = mInstance.mClusterListAdapter.getCluster(toID);
		if(cl != null) {
			PublicObject.MessageObject obj = (PublicObject.MessageObject)msg.obj;
			cl.addMessage(new ChatMessage(1, obj));
			if((ClusterChatDialog.mInstance != null)
			 && ClusterChatDialog.mInstance.isCluster(toID)) {
				ClusterChatDialog.mInstance.updateAdapter(cl.dwClusterID);
				PeerManager.processChatMessage(obj);
			}else{
				// This count is cleared when ClusterChatDialog opens for the cluster.
				cl.mNewMsg++;
				CaldeDor.mInstance.updateRecent(RecentAdapter.RecentType.rtCluster, cl, false);
			}
		}
	}
	
	/**
	 * Of the picture names in msg.obj, only the first is requested; null or empty lists do
	 * nothing.
	 */
	public static void handleClusterDownloadPic(Message msg) {
		int toID = msg.arg2;
		PublicObject.Cluster cluster = mInstance.mClusterListAdapter.getCluster(toID);
		if(cluster == null) return;
		@SuppressWarnings("unchecked")
		ArrayList<String> picArray = (ArrayList<String>)msg.obj;
		if(picArray != null && !picArray.isEmpty()) {
			Platform.mInstance.recv_cluster_pic(cluster.dwClusterID, picArray.get(0));
		}
	}
	
	public static void handleFtpProgress(PublicObject.FtpProgress proc) {
		PublicObject.Cluster cluster = mInstance.mClusterListAdapter.getCluster(proc.dwFromID);
		if(cluster == null) return;
		// cluster picture transfer
		if(proc.dwFtpType == FtpService.ftpDownloadClusterPic) {
			if(proc.isFinish() || proc.isStop()) {
		        if((ClusterChatDialog.mInstance != null)
		            && ClusterChatDialog.mInstance.isCluster(proc.dwFromID)) {
			        ClusterChatDialog.mInstance.updateAdapter(proc.dwFromID);
		        }
			}
		}
	}

	/**
	 * The menu header is the pressed row's cluster name.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
		PublicObject.Cluster cl = (PublicObject.Cluster)mClusterListAdapter.getItem(mi.position);
		if(cl == null) return;
		menu.setHeaderTitle(cl.sClusterName); 
		menu.add(Menu.NONE, MENU_CLUSTER_VIEW, Menu.NONE, CaldeDor.mInstance.getText(R.string.view_cluster));	
		menu.add(Menu.NONE, MENU_CLUSTER_EXIT, Menu.NONE, CaldeDor.mInstance.getText(R.string.exit_cluster));
	}
	
	/**
	 * Returns true whenever the row has a cluster, even if the item id matches neither entry.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        PublicObject.Cluster cluster = (PublicObject.Cluster)mClusterListAdapter.getItem(mi.position);
		if(cluster == null) return false;
		if (item.getItemId() == MENU_CLUSTER_EXIT) {
			askExitCluster(CaldeDor.mInstance, cluster);
		}else if(item.getItemId() == MENU_CLUSTER_VIEW) {
			infoCluster(cluster.dwAreaID, cluster.dwClusterID);
		}	
		return true;
	}
}
