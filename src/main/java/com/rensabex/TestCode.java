/*
 * Fixed-value exercises for Platform's sending calls: a timed short-audio recording, a short
 * video, custom data, and creating or modifying a cluster from inline XML.
 */
package com.rensabex;

import com.dalravik.AudioCallManager;
import com.main.CaldeDor;

import java.io.File;
import java.util.Calendar;
import java.util.TimerTask;

public class TestCode {

	/**
	 * 请求短的语音消息
	 */
	public static void askShortAudio(int peer_id){
		// 如果录制语音的文件存在，则删除该语音文件
		UtilityTools.deleteFile(Platform.mFilePath+"/audio/smallaudio.data");
		AudioCallManager.mInstance.startRecorder(4); // 开始录制语音
		// The task stops recording, renames the fixed recording file to <selfId>_<millis>.data so
		// each clip gets a distinct name, and sends that path with fixed numeric arguments.
		TimerTask timer_task = new TimerTask(){
			public void run() {
				AudioCallManager.mInstance.stopRecorder(); // 结束录制语音动作
				Calendar c = Calendar.getInstance();
				String smallaudiofile = Platform.mFilePath+"/audio/"
					+Platform.mInstance.self_id()
					+ "_"
					+ c.getTime().getTime()
					+ ".data";
				File orifile = new File(Platform.mFilePath+"/audio/smallaudio.data");
				File reportFile = new File(smallaudiofile);
				orifile.renameTo(reportFile);
				Platform.mInstance.send_short_audio(1056693000, 10,smallaudiofile);
			}
		};
		// The delay is 20*1000 ms, so the clip runs about 20 seconds on CaldeDor's shared timer.
		CaldeDor.mInstance.mTimer.schedule(timer_task,20*1000);
	}
	
	/**
	 * 请求短的视频消息
	 */
	public static void askShortVideo(int peer_id){
		// Image and video paths and both numeric arguments are fixed literals.
		Platform.mInstance.send_short_video(102, 10, "/sdcard/qiyicc/user100/video/a.jpg", "/sdcard/qiyicc/user100/video/a.mp4");
	}
	
	
	/**
	 * 发送自定义数据到指定对方
	 */
	public static void sendCustomData(){
		PublicObject.PeerItem peer = new PublicObject.PeerItem();
		// Only mUserID is set on the peer, so the custom XML goes to user 100.
		peer.mUserID = 100;
		Platform.mInstance.send_custom_data(peer, "<root><action>this is custom data.</action></root>");
	}
	
	/**
	 * 创建群组
	 */
	public static void createCluster(){
		// The XML has one Cluster element with ID 0 and owner 105, plus two Admin elements naming
		// users 100 and 200.
		Platform.mInstance.create_cluster("<root><Cluster ID=\"0\" Type=\"0\" AreaID=\"0\" OwnerID=\"105\" IsVerify=\"0\" Name=\"MyCluster\" Bulletin=\"\" Description=\"\" FaceShow=\"\"/><Admin ChatRoomID=\"0\" Admin=\"100\"/><Admin ChatRoomID=\"0\" Admin=\"200\"/></root>");
	}
	
	/**
	 *  修改群组
	 */
	public static void modifyCluster(){
		// The XML matches createCluster except for the Cluster ID 100086.
		Platform.mInstance.modify_cluster("<root><Cluster ID=\"100086\" Type=\"0\" AreaID=\"0\" OwnerID=\"105\" IsVerify=\"0\" Name=\"MyCluster\" Bulletin=\"\" Description=\"\" FaceShow=\"\"/><Admin ChatRoomID=\"0\" Admin=\"100\"/><Admin ChatRoomID=\"0\" Admin=\"200\"/></root>");
	}
	
	
	
	
}
