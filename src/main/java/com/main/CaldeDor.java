/*
 * Hosts the main screen after login. It builds the recent, roster, enterprise, cluster and
 * chat-room list views and shows one at a time through five tab buttons. Each Platform result code
 * it knows is routed to the manager class that handles that feature. initExpandableListView must
 * run first in onCreate, because it creates those managers and hands mMainHandle to
 * Platform.mHandler. Type-1 bulletins are collected and rotated with the user's signature every
 * five seconds by a Timer. The chosen title skin is kept in shared preferences and reapplied on
 * the next onCreate.
 */
package com.main;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.CaldeDor.R;
import com.dalravik.AudioCallManager;
import com.raldelor.ChatRoomManager;
import com.cloud.contact.CloudContactsActivity;
import com.cloud.note.CloudNoteActivity;
import com.dorroria.ClusterManager;
import com.common.DialogHelper;
import com.common.UIHelper;
import com.enterprise.EnterpriseManager;
import com.rensabex.FtpService;
import com.rensabex.Platform;
import com.rensabex.PublicObject;
import com.rensabex.UtilityTools;
import com.other.ConfigDialog;
import com.other.FindMore;
import com.other.ShowSelect;
import com.other.SkinSelect;
import com.draverix.PeerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CaldeDor extends Activity {
    /**
     * Set in initExpandableListView and cleared in onDestroy only while it still points to this
     * activity; the timer task, showTooltip and handleMoveGroup reach the activity through it.
     */
    public static CaldeDor mInstance = null;        //界面入口
    public ListView mRecentListView;         //最近联系人列表
    public RecentAdapter   mRecentAdapter;
    public LinearLayout mRoot;
    /**
     * Drives the bulletin rotation in handleTimer: 0, or a value above the bulletin count, means
     * the signature is shown next, and any value k from 1 to the count means bulletin k-1 is shown
     * next.
     */
    public int mShowIdx = 0;
    public TextView mTvStatus;
    public TextView mTvSignature;
    /**
     * Null until handleBulletin first has a bulletin to show; onDestroy cancels it and sets it
     * back to null.
     */
    public Timer mTimer = null;
    /**
     * The view whose context menu was opened last, kept because onContextItemSelected gets only
     * the MenuItem and needs it to pick the manager.
     */
    public View mMenuView = null;
    /**
     * Parallel to mNavListView: the button at index i selects the list view at the same index in
     * btnPressed. Both lists must be filled in the same order (recent, roster, enterprise,
     * cluster, chat room), and mNavListView must hold at least as many entries.
     */
    public ArrayList<Button> mNavButtons = new ArrayList<Button>();
    public ArrayList<ListView> mNavListView = new ArrayList<ListView>();
    /**
     * Grows by each type-1 bulletin handleBulletin receives; nothing in this class removes
     * entries, so the rotation covers every one received so far.
     */
    public ArrayList<PublicObject.Bulletin> mBulletins = new ArrayList<PublicObject.Bulletin>();

    /**
     * Static, so it keeps the last applied skin index across instances; updateSkin stores the raw
     * index even when it falls back to the default drawable.
     */
    public static int mSkinIdx = 0;
    /** the Platform and NotifyManager this screen started with; onDestroy ends only these */
    private Platform mPlatform;
    private NotifyManager mNotify;

    /**
     * Built with the no-argument Handler constructor, so it runs on the thread that creates the
     * activity, normally the main thread, and every handler below may touch views. Platform posts
     * to it through Platform.mHandler, set in initExpandableListView. Codes that are not listed
     * fall to default and are dropped.
     */
    public Handler mMainHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case Platform.retDebug: {
                    handleDebug(msg);
                    break;
                }

                case Platform.retDisconnect: {
                    handleDisconnect(msg);
                    break;
                }

                case Platform.retFriends: {
                    handleFriend(msg);
                    break;
                }

                case Platform.retGroup: {
                    handleGroup(msg);
                    break;
                }

                case Platform.retAskFriend: {
                    handleAskFriend(msg);
                    break;
                }

                case Platform.retAgreeFriend: {
                    handleAgreeFriend(msg);
                    break;
                }

                case Platform.retBulletin: {
                    handleBulletin(msg);
                    break;
                }

                case Platform.retTimer: {
                    handleTimer(msg);
                    break;
                }

                case Platform.retFinish: {
                    handleFinish(msg);
                    break;
                }

                case Platform.retDownloadOffline: {
                    handleDownloadOffline(msg);
                    break;
                }

                case Platform.retUserLogon: {
                    handlePeerLogon(msg);
                    break;
                }

                case Platform.retStatus:
                // Both codes go to the same handler with the message as it arrived, so any
                // difference between them is left to RosterManager.
                case Platform.retSignature: {
                    handlePeerStatus(msg);
                    break;
                }

                case Platform.retMessage: {
                    handlePeerMessage(msg);
                    break;
                }

                case Platform.retAddGroup: {
                    handleAddGroup(msg);
                    break;
                }

                case Platform.retMdfGroup: {
                    handleMdfGroup(msg);
                    break;
                }

                case Platform.retMoveMember: {
                    handleMoveGroup(msg);
                    break;
                }

                case Platform.retDelGroup: {
                    handleDelGroup(msg);
                    break;
                }

                case Platform.retLeaveword: {
                    handleLeaveword(msg);
                    break;
                }

                case Platform.retPeerInfo: {
                    handlePeerInfo(msg);
                    break;
                }

                case Platform.retPeerCard: {
                    handlePeerCard(msg);
                    break;
                }

                case Platform.retPeerFace: {
                    handlePeerFace(msg);
                    break;
                }

                case Platform.retAudio: {
                    handleAudio(msg);
                    break;
                }

                case Platform.retVideo: {
                    handleVideo(msg);
                    break;
                }

                case Platform.retBranch: {
                    handleBranch(msg);
                    break;
                }

                case Platform.retBranchUser: {
                    handleBranchUser(msg);
                    break;
                }

                case Platform.retFile: {
                    handleFile(msg);
                    break;
                }

                case Platform.retFtpProgress: {
                    handleFtpProgress(msg);
                    break;
                }

                case Platform.retCluster: {
                    handleCluster(msg);
                    break;
                }

                case Platform.retClusterMessage: {
                    handleClusterMessage(msg);
                    break;
                }

                case Platform.retClusterDownloadPic: {
                    handleClusterDownloadPic(msg);
                    break;
                }

                case Platform.retChatRoomArea: {
                    handleChatRoomArea(msg);
                    break;
                }
                case Platform.retChatRoomVerify: {
                    handleChatRoomVerify(msg);
                    break;
                }
                case Platform.retChatRoomList: {
                    handleChatRoomList(msg);
                    break;
                }
                case Platform.retChatRoomEnter: {
                    handleChatRoomEnter(msg);
                    break;
                }
                case Platform.retChatRoomMessage: {
                    handleChatRoomMessage(msg);
                    break;
                }
                case Platform.retChatRoomOnMic: {
                    handleChatRoomOnMic(msg);
                    break;
                }
                case Platform.retChatRoomOnShow: {
                    handleChatRoomOnShow(msg);
                    break;
                }
                case Platform.retChatRoomOffShow: {
                    handleChatRoomOffShow(msg);
                    break;
                }
                case Platform.retChatRoomDownloadPic: {
                    handleChatRoomDownloadPic(msg);
                    break;
                }
                case Platform.retChatRoomDestroy: {
                    handleChatRoomDestroy(msg);
                    break;
                }
                case Platform.retChatRoomManager: {
                    handleChatRoomManager(msg);
                    break;
                }
                default: {
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * msg.obj must be a String; it is shown as a short toast.
     */
    void handleDebug(Message msg) {
        String tip = (String)msg.obj;
        showToast(tip);
    }

    /**
     * msg.obj must be an ArrayList of Bulletin, and only entries of type 1 are appended to
     * mBulletins. The timer starts once, on the first call that leaves mBulletins non-empty while
     * no timer runs. Later calls only extend the list the running timer already rotates through.
     */
    void handleBulletin(Message msg) {
        ArrayList<PublicObject.Bulletin> bulletins = (ArrayList<PublicObject.Bulletin>)msg.obj;
        for (int ix = 0; ix < bulletins.size(); ++ix) {
            PublicObject.Bulletin bulletin = bulletins.get(ix);
            if (bulletin.mBulletinType != 1)
                continue;
            mBulletins.add(bulletin);
            Log.d("FcmMain", "bulletin is "+bulletin.mBulletinMsg);
        }

        if (mBulletins.size() > 0 && mTimer == null) {
            mTimer = new Timer("MainTimer");
            // The task runs on the Timer's own thread, so it only posts retTimer and leaves the
            // view update to handleTimer on the handler's thread.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Message msg = Message.obtain();
                    msg.what = Platform.retTimer;
                    mInstance.mMainHandle.sendMessage(msg);
                }
            };
            // The first tick fires at once, then every 5000 ms; at a fixed rate, a delayed tick is
            // followed by catch-up ticks.
            mTimer.scheduleAtFixedRate(task, 0, 5000);
        }
    }

    /**
     * Each tick shows either the signature or one bulletin. With two bulletins and mShowIdx at 0,
     * the first tick shows the signature and sets it to 1. The next drops it to 0, shows bulletin
     * 0 and leaves 2. The next shows bulletin 1 and leaves 3. Since 3 exceeds the count of 2, the
     * signature then shows again and the cycle restarts at 1.
     */
    void handleTimer(Message msg) {
        if (mShowIdx > mBulletins.size() || mShowIdx <= 0) {
            mShowIdx = 0;
            String signature = Platform.mInstance.mSelf.getSignature();
            mTvSignature.setText(signature);
            mShowIdx++;
            return;
        }
        // Step back from the one-based counter to the list index, then step forward twice: once to
        // undo this step and once to move on to the next bulletin.
        mShowIdx--;
        PublicObject.Bulletin bulletin = mBulletins.get(mShowIdx);
        String text = "公告 : " + bulletin.mBulletinMsg;
        mTvSignature.setText(text);
        mShowIdx++;
        mShowIdx++;
    }

    /**
     * Reloads cached peers, refreshes the roster adapter and the cluster list, and switches to the
     * recent tab, which also rereads the recent cache. If the user's face is a file, it is looked
     * up under Platform.mFilePath plus "/face/" plus the face file name. A name a.png, for
     * example, gives mFilePath/face/a.png, which is downloaded for the user's own id only when
     * absent.
     */
    void handleFinish(Message msg) {
        PeerManager.loadPeerCache();
        RosterManager.mInstance.mRosterAdapter.notifyDataSetChanged();
        ClusterManager.mInstance.initalClusterList();
        btnRecent();
        if (Platform.mInstance.mSelf.isFaceFile()) {
            String face = Platform.mFilePath + "/face/" + Platform.mInstance.mSelf.mFaceFile;
            File file = new File(face);
            if (!file.exists()) {
                int self_id =  Platform.mInstance.self_id();
                Platform.mInstance.download_face(self_id, Platform.mInstance.mSelf.mFaceFile);
            }
        }
    }

    /**
     * The handlers from here on only unpack the message or pass it on to the manager that owns the
     * feature; those managers decide what to update.
     */
    void handleGroup(Message msg) {
        RosterManager.handleGroup(msg);
    }

    void handleFriend(Message msg) {
        RosterManager.handleFriend(msg);
    }

    void handlePeerLogon(Message msg) {
        RosterManager.handlePeerLogin(msg);
    }

    void handlePeerStatus(Message msg) {
        RosterManager.handlePeerStatus(msg);
    }

    void handlePeerMessage(Message msg) {
        PeerManager.handleMessage(msg);
    }

    void handleLeaveword(Message msg) {
        PeerManager.handleLeaveword(msg);
    }

    void handleDownloadOffline(Message msg) {
        PeerManager.handleDownloadOffline(msg);
    }

    void handleAskFriend(Message msg) {
        PeerManager.incomingAskFriend(msg);
    }

    void handleAgreeFriend(Message msg) {
        PeerManager.incomingAgreeFriend(msg);
    }

    /**
     * Only shows a toast; the message content is not read.
     */
    void handleMoveGroup(Message msg) {
        String tip = mInstance.getString(R.string.move_group);
        showToast(tip);
    }

    /**
     * arg1, arg2 and the String in msg.obj are passed on unchanged, here and in the next two
     * handlers.
     */
    void handlePeerInfo(Message msg) {
        String info = (String)msg.obj;
        PeerManager.peerInfo(msg.arg1, info);
    }

    void handlePeerCard(Message msg) {
        String card = (String)msg.obj;
        PeerManager.peerCard(msg.arg1, msg.arg2, card);
    }

    void handlePeerFace(Message msg) {
        String result = (String)msg.obj;
        PeerManager.peerFace(msg.arg1, msg.arg2, result);
    }

    /**
     * Only arg1 reaches RosterManager for adding, changing and deleting groups; msg.obj is not
     * read.
     */
    void handleAddGroup(Message msg) {
        RosterManager.addGroup(msg.arg1);
    }

    void handleMdfGroup(Message msg) {
        RosterManager.mdfGroup(msg.arg1);
    }

    void handleDelGroup(Message msg) {
        RosterManager.delGroup(msg.arg1);
    }

    /**
     * Audio and video results go to the AudioCallManager static handlers.
     */
    void handleAudio(Message msg) {
        AudioCallManager.handleAudio(msg);
    }

    void handleVideo(Message msg) {
        AudioCallManager.handleVideo(msg);
    }

    void handleBranch(Message msg) {
        EnterpriseManager.handleBranch(msg);
    }

    void handleBranchUser(Message msg) {
        EnterpriseManager.handleBranchUser(msg);
    }

    /**
     * File transfer results and progress go to FtpService static handlers.
     */
    void handleFile(Message msg) {
        FtpService.handleFile(msg);
    }

    void handleFtpProgress(Message msg) {
        FtpService.handleFtpProgress(msg);
    }

    void handleCluster(Message msg) {
        ClusterManager.handleCluster(msg);
    }

    void handleClusterMessage(Message msg) {
        ClusterManager.handleClusterMessage(msg);
    }

    void handleClusterDownloadPic(Message msg) {
        ClusterManager.handleClusterDownloadPic(msg);
    }

    /**
     * Each chat-room code from retChatRoomArea to retChatRoomManager maps one to one onto the
     * ChatRoomManager static method with the same suffix.
     */
    void handleChatRoomArea(Message msg) {
        ChatRoomManager.handleChatRoomArea(msg);
    }

    void handleChatRoomVerify(Message msg) {
        ChatRoomManager.handleChatRoomVerify(msg);
    }

    void handleChatRoomList(Message msg) {
        ChatRoomManager.handleChatRoomList(msg);
    }

    void handleChatRoomEnter(Message msg) {
        ChatRoomManager.handleChatRoomEnter(msg);
    }

    void handleChatRoomMessage(Message msg) {
        ChatRoomManager.handleChatRoomMessage(msg);
    }

    void handleChatRoomOnMic(Message msg) {
        ChatRoomManager.handleChatRoomOnMic(msg);
    }

    void handleChatRoomOnShow(Message msg) {
        ChatRoomManager.handleChatRoomOnShow(msg);
    }

    void handleChatRoomOffShow(Message msg) {
        ChatRoomManager.handleChatRoomOffShow(msg);
    }

    void handleChatRoomDownloadPic(Message msg) {
        ChatRoomManager.handleChatRoomDownloadPic(msg);
    }

    void handleChatRoomDestroy(Message msg) {
        ChatRoomManager.handleChatRoomDestroy(msg);
    }

    void handleChatRoomManager(Message msg) {
        ChatRoomManager.handleChatRoomManager(msg);
    }

    /**
     * arg1 selects the text: 1 gives R.string.kiked, 2 gives R.string.forcelogout, and any other
     * value, including 0, gives R.string.disconnect.
     */
    void handleDisconnect(Message msg) {
        if (msg.arg1 == 1)
            showTooltip(R.string.kiked);
        else if (msg.arg1 == 2)
            showTooltip(R.string.forcelogout);
        else
            showTooltip(R.string.disconnect);
    }

    /**
     * One listener serves every clickable view set up in onCreate and dispatches by view id; an id
     * without a case is ignored.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvStatus: {
                    DialogHelper.createDialog(CaldeDor.this, "changeStatus", "");
                    break;
                }

                case R.id.tvSignature: {
                    btnSignature();
                    break;
                }

                case R.id.btnRecent: {
                    btnRecent();
                    break;
                }

                case R.id.btnRoster: {
                    btnRoster();
                    break;
                }

                case R.id.btnEnterprise: {
                    btnEnterprise();
                    break;
                }

                case R.id.btnCluster: {
                    btnCluster();
                    break;
                }

                case R.id.btnChatRoom: {
                    btnChatRoom();
                    break;
                }

                case R.id.btnAdd:
                    btnAdd();
                    break;

                case R.id.btnCloudContact:
                    btnContact();
                    break;

                case R.id.btnFind:
                    btnFind();
                    break;

                case R.id.btnCloudNote:
                    btnNotes();
                    break;

                // The exit button does not finish the activity; exitApp opens the settings screen.
                case R.id.btnExit:
                    exitApp();
                    break;

                case R.id.btnSetup:
                    btnSetup();
                    break;

                case R.id.imageSkin:
                    btnSkin();
                    break;

                default:
                    break;
            }
        }
    };

    void btnContact() {
        CloudContactsActivity.showContacts();
    }

    /**
     * Shows the list view at index ix, hides all others, and gives only its button the pressed
     * background; an ix outside 0 to 4, such as -1, hides every list.
     */
    void btnPressed(int ix) {
        for(int i = 0; i < mNavButtons.size(); ++i) {
            if (i != ix) {
                mNavListView.get(i).setVisibility(View.GONE);
                mNavButtons.get(i).setBackgroundResource(R.drawable.detail_top);
            } else {
                mNavListView.get(i).setVisibility(View.VISIBLE);
                mNavButtons.get(i).setBackgroundResource(R.drawable.menu_bg_press);
            }
        }
    }

    /**
     * Rereads the recent cache before showing the tab. rtNone adds nothing, so updateRecent here
     * only calls notifyDataSetChanged.
     */
    void btnRecent() {
        mRecentAdapter.readCache();
        btnPressed(0);
        updateRecent(RecentAdapter.RecentType.rtNone, null, true);
    }

    void btnRoster() {
        btnPressed(1);
    }

    /**
     * The enterprise and chat-room tabs reinitialise their manager's data each time they are
     * selected, while the roster and cluster tabs only switch views.
     */
    void btnEnterprise() {
        btnPressed(2);
        EnterpriseManager.mInstance.initalEnterprise();
    }

    void btnCluster() {
        btnPressed(3);
    }

    void btnChatRoom() {
        btnPressed(4);
        ChatRoomManager.mInstance.initalRoomArea();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses a ConfigDialog already in the back stack and finishes the
     * activities above it, instead of stacking another copy.
     */
    void btnSetup() {
        Intent intent = new Intent(this, ConfigDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    void btnNotes() {
        CloudNoteActivity.showCloudNote();
    }

    /**
     * isShown is true only when the cluster list and all its ancestors are visible. The button
     * therefore joins a cluster while the cluster tab is selected and asks to add a friend in
     * every other tab, passing 0 and 0L as the ids.
     */
    void btnAdd() {
        if (ClusterManager.mInstance.mClusterListView.isShown())
            ClusterManager.joinCluster(mInstance, 0);
        else
            PeerManager.askFriend(mInstance, 0L);
    }

    void btnFind() {
        FindMore.showFindMore();
    }

    public void btnSignature() {
        DialogHelper.createDialog(this, "changeSignature", "");
    }

	@Override
	public void onCreate(Bundle savedInstanceState)  
	{
		super.onCreate(savedInstanceState);
		// Captures the Platform present at creation, so onDestroy shuts down this one even if
		// Platform.mInstance has been replaced by then.
		mPlatform = Platform.mInstance;
		setContentView(R.layout.main);
        mRoot = (LinearLayout)findViewById(R.id.RosterTree);
        // Must run before anything that uses the managers or mRecentAdapter; it also sets
        // mInstance and routes Platform results to mMainHandle.
        initExpandableListView();
        
		// No reference to the thread is kept, so nothing here waits for it or stops it.
		new Thread(new Runnable() {
			public void run() {
                //verify_connect()在后台线程中执行
                Platform.mInstance.verify_connect();
			}
		}).start();

        // The new NotifyManager is both published statically and kept in mNotify, so onDestroy can
        // tell whether it is still the current one.
        mNotify = NotifyManager.mInstance = new NotifyManager();
        NotifyManager.mInstance.inital();
        // Marks the user's own status as 1 before the status view is filled with the user name.
        Platform.mInstance.mSelf.mStatus = 1;
        mTvStatus = (TextView)findViewById(R.id.tvStatus);
        mTvStatus.setOnClickListener(clickListener);
        mTvStatus.setText(Platform.mInstance.mSelf.getUserName());
        mTvSignature = (TextView)findViewById(R.id.tvSignature);
        mTvSignature.setOnClickListener(clickListener);
        mTvSignature.setText(Platform.mInstance.mSelf.getSignature());

        Button btnRecent = (Button)findViewById(R.id.btnRecent);
        btnRecent.setOnClickListener(clickListener);
        Button btnRoster = (Button)findViewById(R.id.btnRoster);
        btnRoster.setOnClickListener(clickListener);
        Button btnCluster = (Button)findViewById(R.id.btnCluster);
        btnCluster.setOnClickListener(clickListener);
        Button btnEnterprise = (Button)findViewById(R.id.btnEnterprise);
        btnEnterprise.setOnClickListener(clickListener);
        Button btnChatRoom = (Button)findViewById(R.id.btnChatRoom);
        btnChatRoom.setOnClickListener(clickListener);

        // This order fixes the tab indexes used by btnPressed and must match the order of
        // mNavListView in initExpandableListView.
        mNavButtons.add(btnRecent);
        mNavButtons.add(btnRoster);
        mNavButtons.add(btnEnterprise);
        mNavButtons.add(btnCluster);
        mNavButtons.add(btnChatRoom);

        Button btnAdd = (Button)findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(clickListener);
        Button btnCloudContact = (Button)findViewById(R.id.btnCloudContact);
        btnCloudContact.setOnClickListener(clickListener);
        Button btnCloudNote = (Button)findViewById(R.id.btnCloudNote);
        btnCloudNote.setOnClickListener(clickListener);
        Button btnFind = (Button)findViewById(R.id.btnFind);
        btnFind.setOnClickListener(clickListener);
        Button btnExit = (Button)findViewById(R.id.btnExit);
        btnExit.setOnClickListener(clickListener);
        Button btnSetup = (Button)findViewById(R.id.btnSetup);
        btnSetup.setOnClickListener(clickListener);
        findViewById(R.id.imageSkin).setOnClickListener(clickListener);
        // The skin is read back as the string saveSkin wrote under "Skin", with "0" when none is
        // stored, and parsed by UtilityTools.strToInt with 0 as its second argument.
        updateSkin(UtilityTools.strToInt(getSharedPreferences("QiyiccPrefsFile", MODE_PRIVATE).getString("Skin", "0"), 0));
    }

    /**
     * All five managers are constructed before the four inital calls run; AudioCallManager gets no
     * inital call here. mNavListView then takes each manager's list view in the tab order
     * btnPressed uses.
     */
    private void initExpandableListView() {
        mInstance = this;

        RosterManager.mInstance = new RosterManager();
        ClusterManager.mInstance = new ClusterManager();
        ChatRoomManager.mInstance = new ChatRoomManager();
        AudioCallManager.mInstance = new AudioCallManager();
        EnterpriseManager.mInstance = new EnterpriseManager();

        RosterManager.mInstance.inital();
        EnterpriseManager.mInstance.inital();
        ClusterManager.mInstance.inital();
        ChatRoomManager.mInstance.inital();

        mRecentAdapter = new RecentAdapter(this);
        mRecentListView = UIHelper.createListView(mRecentAdapter);
        mRecentListView.setOnItemClickListener(mRecentAdapter.recentListener);

        mNavListView.add(mRecentListView);
        mNavListView.add(RosterManager.mInstance.mRosterListView);
        mNavListView.add(EnterpriseManager.mInstance.mEnterpriseListView);
        mNavListView.add(ClusterManager.mInstance.mClusterListView);
        mNavListView.add(ChatRoomManager.mInstance.mRoomAreaListView);

        // From here on, Platform delivers its results to mMainHandle.
        Platform.mHandler = mMainHandle;
    }

	/**
	 * Only the roster and cluster list views get menu entries from their managers. For any other
	 * view the menu stays as passed in, yet mMenuView is still updated.
	 */
	@Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo  menuInfo) {
		mMenuView = v;
        if (v == RosterManager.mInstance.mRosterListView)
            RosterManager.mInstance.onCreateContextMenu(menu, v, menuInfo);
        else if (v == ClusterManager.mInstance.mClusterListView)
            ClusterManager.mInstance.onCreateContextMenu(menu, v, menuInfo);
    }
	
    /**
     * Routes by the view remembered in onCreateContextMenu; returns false when it was neither
     * list, leaving the item unhandled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	if (mMenuView == RosterManager.mInstance.mRosterListView)
    		return RosterManager.mInstance.onContextItemSelected(item);
    	else if (mMenuView == ClusterManager.mInstance.mClusterListView)
    		return ClusterManager.mInstance.onContextItemSelected(item);
        return false;
    }

	@Override
	public void onDestroy() {   
		// Cancelling stops further retTimer posts, which reach the handler through mInstance.
		if (mTimer != null)
			mTimer.cancel();
		mTimer = null;
		// A newer instance may already have replaced mInstance, so it is cleared only when it
		// still points to this activity.
		if (mInstance == this)
			mInstance = null;

        // Only what is still this screen's own is shut down and cleared: a newer Splash or main
        // screen may already have made its own Platform and NotifyManager.
        if (mPlatform != null)
            mPlatform.uninital();
        if (Platform.mInstance == mPlatform)
            Platform.mInstance = null;

        if (mNotify != null)
            mNotify.uninital();
        if (NotifyManager.mInstance == mNotify)
            NotifyManager.mInstance = null;

		super.onDestroy();
	}

    public void exitApp() {
        btnSetup();
    }

    /**
     * Back is consumed: it calls exitApp, which opens the settings screen, and returns true so the
     * default Back handling does not finish this activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitApp();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Adds obj to the recent list by type, casting it to PeerItem, Cluster or ChatRoom, so obj
	 * must match recentType; rtNone or any other type adds nothing. Passing updateUI false lets a
	 * caller batch several additions before one notifyDataSetChanged.
	 */
	public void updateRecent(RecentAdapter.RecentType recentType, PublicObject.BaseObject obj, boolean updateUI) {
        if (RecentAdapter.RecentType.rtPeer == recentType) {
            mRecentAdapter.addUser((PublicObject.PeerItem) obj);
        } else if (RecentAdapter.RecentType.rtCluster == recentType) {
            mRecentAdapter.addCluster((PublicObject.Cluster) obj);
        } else if (RecentAdapter.RecentType.rtChatRoom == recentType) {
            mRecentAdapter.addChatRoom((PublicObject.ChatRoom) obj);
        }
        if (true == updateUI)
            mRecentAdapter.notifyDataSetChanged();
	}

	/**
	 * Refreshes the roster and the recent list together.
	 */
	public void updateUI() {
        RosterManager.mInstance.updateUI();
        mRecentAdapter.notifyDataSetChanged();
	}

    /**
     * The string is resolved through mInstance, so this needs a live main activity even when
     * called on another reference.
     */
    public void showTooltip(int resId) {
        String tip = mInstance.getString(resId);
        showToast(tip);
    }

    /**
     * The toast uses the activity MyActivityManager reports as current, so it appears over
     * whichever screen is in front.
     */
    public void showToast(CharSequence tip) {
        Toast toast = Toast.makeText(MyActivityManager.getInstance().getCurrentActivity(), tip, Toast.LENGTH_SHORT);
        toast.show();
    }

	public void changeShow(int idx) {
    }

	/**
	 * Opens ShowSelect with the same CLEAR_TOP behaviour as the settings and skin screens.
	 */
	public void btnShow() {
		Intent intent = new Intent(this,ShowSelect.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}


    public void btnSkin() {
        Intent intent = new Intent(this,SkinSelect.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Saves before applying, so the chosen skin is reapplied by onCreate next time.
     */
    public void ChangeSkin(int idx)
    {
        saveSkin(idx);
        updateSkin(idx);
    }

    /**
     * The index is stored as a string under "Skin", and commit writes it synchronously.
     */
    public void saveSkin(int idx) {
        SharedPreferences settings = getSharedPreferences("QiyiccPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("Skin", Integer.toString(idx));
        editor.commit();
    }

    /**
     * Indexes 0 to 3 choose main_title0 to main_title3. Any other value, such as 7 or -1, falls
     * back to main_title0, while mSkinIdx still stores the value passed in. The title layout must
     * already be inflated, so this works only after setContentView.
     */
    public void updateSkin(int idx) {
        mSkinIdx = idx;
        int skin = 0;
        switch (mSkinIdx) {
            case 0: {
                skin = R.drawable.main_title0;
                break;
            }

            case 1: {
                skin = R.drawable.main_title1;
                break;
            }

            case 2: {
                skin = R.drawable.main_title2;
                break;
            }

            case 3: {
                skin = R.drawable.main_title3;
                break;
            }

            default: {
                skin = R.drawable.main_title0;
                break;
            }
        }
        LinearLayout title = (LinearLayout)findViewById(R.id.relativeLayoutTitle);
        title.setBackgroundResource(skin);
    }
}
