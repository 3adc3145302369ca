/*
 * Builds and drives a list-based tree of enterprise branches and their users. inital creates the
 * adapter over an empty list and wires the click listener. It must run before initalEnterprise,
 * handleBranch or handleBranchUser, because each of them uses mEnterpriseAdapter. Downloads run on
 * the single mTimer thread after a 500 ms delay, behind a progress dialog. Results come back as
 * Messages to the static handlers, which reach the adapter through mInstance.
 */
package com.enterprise;

import android.app.ProgressDialog;
import android.os.Message;
import android.widget.ListView;

import com.common.DialogHelper;
import com.common.UIHelper;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.main.CaldeDor;
import com.draverix.PeerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class EnterpriseManager {
	public static EnterpriseManager mInstance=null;
	public static HashMap<Integer,Integer> mBranchID=new HashMap<Integer,Integer>();
	public static HashMap<Integer,Integer> mAdminBID=new HashMap<Integer,Integer>();
	public TreeBaseAdapter<TreeBean> mEnterpriseAdapter;
	public ListView mEnterpriseListView;
	/**
	 * A java.util.Timer runs all its tasks one after another on this one background thread, so
	 * queued downloads never overlap.
	 */
	public Timer mTimer=new Timer("Enterprise");
	private List<TreeBean> mDatas = new ArrayList<TreeBean>();
	/**
	 * Called by TreeBaseAdapter after the clicked node's expanded state has already been toggled.
	 */
	private TreeBaseAdapter.OnTreeNodeClickListener treeListener=new TreeBaseAdapter.OnTreeNodeClickListener() {
		public void onClick(TreeNode node, int position) {
			if(!node.isLeaf()){
				// branch without loaded children: download its structure
				if(node.getChildren().size()==0){
					final int bid=node.getId();
					// The dialog stays up until the scheduled task has returned from
					// download_enterprise.
					final ProgressDialog loadDialog=DialogHelper.showLoadDialog(CaldeDor.mInstance, "正在加载企业架构...", "加载进度提示");
					TimerTask timeTask=new TimerTask() {
						@Override
						public void run() {
							Platform.mInstance.download_enterprise(bid);
							loadDialog.dismiss();
						}
					};
					mTimer.schedule(timeTask,500);
				}
			}else{
				PeerManager.showPeerChat(node.getId());
			}
		}
	};
	public void inital(){
		try{
			mEnterpriseAdapter = new TreeAdapter<TreeBean>(CaldeDor.mInstance, mDatas,10);
			mEnterpriseListView=UIHelper.createListView(mEnterpriseAdapter);
			mEnterpriseAdapter.inital(mEnterpriseListView, treeListener);
		}catch(IllegalAccessException e){
			e.printStackTrace();
		}
	}
	public void initalEnterprise(){
		// Only an empty tree triggers the download with id 0, so repeated calls do not add the top
		// level twice.
		if(mEnterpriseAdapter.getCount()==0){
			final ProgressDialog loadDialog=DialogHelper.showLoadDialog(CaldeDor.mInstance, "正在加载企业架构...", "加载进度提示");
			TimerTask timeTask=new TimerTask() {
				@Override
				public void run() {
					Platform.mInstance.download_enterprise(0);
					loadDialog.dismiss();
				}
			};
			mTimer.schedule(timeTask,500);
		}
	}
	public static void handleBranch(Message message){
		// message.obj must be an ArrayList of Branch, and each branch becomes a non-leaf node
		// under its mParentID.
		ArrayList<PublicObject.Branch> branches=(ArrayList<PublicObject.Branch>)message.obj;
		for(int i=0;i<branches.size();i++){
			PublicObject.Branch branch=branches.get(i);
			TreeBean treeInfo=new TreeBean(branch.mID,branch.mParentID,branch.mName);
			try{
				// A failure for one branch is printed and the loop goes on with the rest.
				mInstance.mEnterpriseAdapter.addNode(treeInfo, 10, false);
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(IllegalAccessException e){
				e.printStackTrace();
			}
		}
	}
	public static void handleBranchUser(Message message){
		ArrayList<PublicObject.SimplUser> users=(ArrayList<PublicObject.SimplUser>)message.obj;
		for(int i=0;i<users.size();i++){
			PublicObject.SimplUser user=users.get(i);
			// The parent id comes from message.arg1, so every user in one message is placed under
			// the same branch.
			TreeBean treeInfo=new TreeBean(user.dwUserID,message.arg1,user.sNickName);
			try{
				mInstance.mEnterpriseAdapter.addNode(treeInfo, 10, true);
				// Only users that PeerManager does not know yet are registered, and an existing
				// entry keeps its data.
				if(PeerManager.getPeer(user.dwUserID)==null){
					PublicObject.PeerItem peer=new PublicObject.PeerItem();
					peer.mIsBranch=true;
					peer.mUserID=user.dwUserID;
					peer.mFaceIdx=user.nImgIdx;
					peer.mNickName=user.sNickName;
					peer.mStatus=user.nState;
					PeerManager.addPeer(peer);
				}
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}catch(IllegalAccessException e){
				e.printStackTrace();
			}
		}
	}
	
}
