/*
 * Creates a connected send/receive descriptor pair for video data over one of three transports,
 * chosen by mode. Mode 0 uses a local socket pair, mode 1 a TCP connection to the device's own
 * address on port 6000, and mode 2 an anonymous pipe. inital sets the mode. For mode 1 it also
 * resolves the address and opens the pair on a background thread; other modes need an explicit
 * open_sock. getSendFileDescriptor and getRecvFileDescriptor return the ends for the current mode,
 * and close_sock releases them. In mode 2 a reader thread skips the MP4 stream to its media data.
 * It then turns each length-prefixed unit into a start-code-prefixed frame for the callback set by
 * setRecvVideoFrame.
 */
package com.video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class VideoSocket implements Runnable {
	protected final static String TAG = "VideoSocket";

	private LocalServerSocket lss;
	private LocalSocket sender, receiver;
	private ServerSocket server;
	private Socket sclient, rclient;
	protected ParcelFileDescriptor mParcelRead;
	protected ParcelFileDescriptor mParcelWrite;
	protected ParcelFileDescriptor[] mParcelFileDescriptors;
	private String ip;
	private int mode;
	protected Thread videoThread;
	protected boolean stopVideoThread;
	protected VideoDataEvent mRecvVideoFrame;
	protected int mImgSize;

	private static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	/**
	 * Returns the first address that is neither loopback nor link-local, which may be IPv6.
	 * Returns null when none is found or enumeration fails.
	 */
	public String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()
							&& !inetAddress.isLinkLocalAddress()) {
						Log.e(TAG, inetAddress.getHostAddress().toString());
						return inetAddress.getHostAddress().toString();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e(TAG, "WifiPreference IpAddress" + ex.toString());
		}
		return null;
	}

	/**
	 * Like getLocalIpAddress, but only accepts IPv4 addresses and does not exclude link-local
	 * ones.
	 */
	public String getLocalIpAddress1() {
		try {
			List<NetworkInterface> interfaces = Collections
					.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				List<InetAddress> addrs = Collections.list(intf
						.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (!addr.isLoopbackAddress()) {
						String sAddr = addr.getHostAddress();
						boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
						if (isIPv4) {
							return sAddr;
						}
					}
				}
			}
		} catch (SocketException e) {
			Log.e("localip", e.toString());
		}
		return null;
	}

	/**
	 * Body of the reader thread started by open_unix_pipe; only mode 2 does any work. The stream
	 * wraps the pipe's read end.
	 */
	public void run() {
		switch (mode) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			InputStream is = new ParcelFileDescriptor.AutoCloseInputStream(
					mParcelRead);
			readVideoHeader(is);
			readVideoFrame(is);
			break;
		default:
			break;
		}
	}

	// 跳过指定长度的数据
	private int fill(InputStream is, int length) throws IOException {
		// Discards exactly length bytes in chunks of at most 4096. Throws if the stream ends
		// first.
		int sum = 0, len;
		byte temp[] = new byte[4096];
		while (sum < length) {
			len = is.read(temp, 0, Math.min(temp.length, length - sum));
			if (len < 0) {
				throw new IOException("End of stream");
			} else
				sum += len;
		}
		return sum;
	}

	/**
	 * Blocks until exactly length bytes are stored from offset onward, then returns length. A
	 * length of 0 returns 0 without reading; end of stream throws.
	 */
	private int fill(InputStream is, byte[] buffer, int offset, int length)
			throws IOException {
		int sum = 0, len;
		while (sum < length) {
			len = is.read(buffer, offset + sum, length - sum);
			if (len < 0) {
				throw new IOException("End of stream");
			} else
				sum += len;
		}
		return sum;
	}

	/**
	 * Skips bytes until a plausible NAL unit header is found.
	 * 
	 * @throws IOException
	 */
	private void resync(InputStream is, byte[] header) throws IOException {
		// Slides a five-byte window one read at a time. It stops when the last byte's low five
		// bits are 1 or 5 and the four bytes before it, read big-endian, give a length from 1 to
		// 99999. For example, 00 00 01 00 65 gives type 5 and length 256.
		int type;

		while (true) {
			header[0] = header[1];
			header[1] = header[2];
			header[2] = header[3];
			header[3] = header[4];
			header[4] = (byte) is.read();

			type = header[4] & 0x1F;

			if (type == 5 || type == 1) {
				final int len = ((header[3] & 0xFF) | (header[2] & 0xFF) << 8
						| (header[1] & 0xFF) << 16 | (header[0] & 0xFF) << 24);
				if (len > 0 && len < 100000) {
					Log.e(TAG,
							"A NAL unit may have been found in the bit stream !");
					break;
				}
				if (len == 0)
					Log.e(TAG, "NAL unit with NULL size found...");
				else if (header[3] == 0xFF && header[2] == 0xFF
						&& header[1] == 0xFF && header[0] == 0xFF)
					Log.e(TAG, "NAL unit with 0xFFFFFFFF size found...");
			}
		}
	}

	/**
	 * Reads up to 'm', then compares the next three bytes with "dat". Success leaves the stream
	 * just after the "mdat" tag, where media data begins. End of stream before a match returns
	 * quietly.
	 */
	private void readVideoHeader(InputStream is) {
		try {
			byte video_header[] = new byte[4];
			while (!Thread.interrupted()) {
				int b;
				while ((b = is.read()) != 'm') {
					if (b < 0) {
						return;
					}
				}
				is.read(video_header, 0, 3);
				if (video_header[0] == 'd' && video_header[1] == 'a'
						&& video_header[2] == 't')
					break;
			}
		} catch (IOException e) {
			Log.e("VideoSocket", "Couldn't skip mp4 header :/");
		}
	}

	private void readVideoFrame(InputStream is) {
		// 每帧数据前加上起始码 00 00 00 01
		try {
			byte video_index[] = new byte[5];
			// Sized for the largest accepted unit plus the four start-code bytes, so
			// setRecvVideoFrame must run before this thread starts.
			byte video_frame[] = new byte[mImgSize + 4];
			video_frame[0] = 0;
			video_frame[1] = 0;
			video_frame[2] = 0;
			video_frame[3] = 1;
			while (!Thread.interrupted() && stopVideoThread == false
					&& fill(is, video_index, 0, 4) >= 0) {
				// Four-byte big-endian unit length; 00 00 10 00 gives 4096.
				int len = (video_index[3] & 0xFF) | (video_index[2] & 0xFF) << 8
						| (video_index[1] & 0xFF) << 16
						| (video_index[0] & 0xFF) << 24;
				// Only a length with its top bit set is negative, and it ends the loop.
				if (len < 0) {
					Log.e("VideoSocket", "video break");
					break;
				}
				// An oversized unit is read through and dropped, so the next four bytes are again
				// a length prefix.
				if(len > mImgSize){
					fill(is, len);
					Log.e("VideoSocket", "rsync");
					continue;
				}
				if (fill(is, video_frame, 4, len) < 0) {
					break;
				}
				// A unit whose highest length byte is nonzero is consumed but not delivered.
				if (video_index[0] != 0) {
					continue;
				}
				// The delivered length includes the start code, so a 4096-byte unit is reported as
				// 4100. The same array is overwritten by the next frame.
				len += 4;
				mRecvVideoFrame.onVideoFrame(len, video_frame);
			}
		} catch (IOException e) {
			Log.e("VideoSocket", "Couldn't skip mp4 header :/");
		}
	}

	/**
	 * Must be called before the mode-2 pipe opens, because readVideoFrame sizes its buffer from
	 * mImgSize when it starts.
	 */
	public void setRecvVideoFrame(VideoDataEvent recvVideoFrame, int imgSize) {
		mImgSize = imgSize;
		mRecvVideoFrame = recvVideoFrame;
	}

	/**
	 * Mode 1 prefers the mobile connection's address over Wi-Fi. If neither is connected, ip keeps
	 * its earlier value. Modes 0 and 2 open nothing here.
	 */
	public void inital(Context context, int workmode) {
		// Set first: the thread mode 1 starts below opens the socket of this mode.
		mode = workmode;
		switch (workmode) {
		case 0:
			break;
		case 1:
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(context.CONNECTIVITY_SERVICE);
			NetworkInfo net_info_mobile = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo net_info_wifi = connMgr
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if(net_info_mobile.isConnected()){
				ip = getLocalIpAddress();
				System.out.println("本地ip-----"+ip);
			}
			else
				if(net_info_wifi.isConnected()){
					WifiManager wifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);  
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
					int wifi_ip = wifiInfo.getIpAddress();
					ip = intToIp(wifi_ip); 
					System.out.println("wifi_ip地址为------"+ip);
				}
			
			new Thread(new OpenSockHandler()).start();
			break;
		default:
			break;
		}
	}

	/**
	 * The receiver connects to the named server before accept returns the server-side end, which
	 * becomes sender. All four buffers are set to 800000 bytes.
	 */
	private boolean open_unix_sock() {
		try {
			receiver = new LocalSocket();

			lss = new LocalServerSocket("com.CaldeDor.PeerCamera");

			receiver.connect(new LocalSocketAddress("com.CaldeDor.PeerCamera"));

			sender = lss.accept();
			sender.setReceiveBufferSize(800000);
			sender.setSendBufferSize(800000);
			receiver.setReceiveBufferSize(800000);
			receiver.setSendBufferSize(800000);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "初始化本地服务失败(" + e.toString() + ")");
		}
		return false;
	}

	/**
	 * Same pattern over TCP. It connects to ip on port 6000, so inital must have resolved ip
	 * first.
	 */
	private boolean open_local_sock() {
		try {
			server = new ServerSocket(6000);
			rclient = new Socket(ip, 6000);
			sclient = server.accept();
			sclient.setReceiveBufferSize(500000);
			sclient.setSendBufferSize(500000);
			rclient.setReceiveBufferSize(500000);
			rclient.setSendBufferSize(500000);
			return true;
		} catch (IOException e) {
			Log.e(TAG, "初始化本地服务失败(" + e.toString() + ")");
		}
		return false;
	}

	/**
	 * Keeps open_sock off the calling thread, because mode 1 makes blocking network calls.
	 */
	class OpenSockHandler implements Runnable {
		public void run() {
			open_sock();
		}
	}

	private boolean open_unix_pipe() {
		// A pipe left open by an earlier open goes first, with its reader thread.
		close_unix_pipe();
		try {
			// Element 0 of the pipe array is the read end and element 1 the write end.
			mParcelFileDescriptors = ParcelFileDescriptor.createPipe();
			mParcelRead = new ParcelFileDescriptor(mParcelFileDescriptors[0]);
			mParcelWrite = new ParcelFileDescriptor(mParcelFileDescriptors[1]);
			// The reader thread is started here, for this pipe.
			if (videoThread == null) {
				stopVideoThread = false;
				videoThread = new Thread(this);
				videoThread.start();
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "初始化本地服务失败(" + e.toString() + ")");
		}
		return false;
	}

	/**
	 * Returns false for any mode other than 0, 1 or 2.
	 */
	public boolean open_sock() {
		if (mode == 0) {
			return open_unix_sock();
		} else if (mode == 1) {
			return open_local_sock();
		} else if (mode == 2) {
			return open_unix_pipe();
		}
		return false;
	}

	private void close_unix_sock() {
		try {
			// A null server socket means nothing was opened. The fields are cleared only when
			// every close succeeds.
			if (lss == null) {
				return;
			}
			if (receiver != null) {
				receiver.shutdownInput();
				receiver.close();
			}
			if (sender != null) {
				sender.shutdownOutput();
				sender.close();
			}
			lss.close();
			receiver = null;
			sender = null;
			lss = null;
		} catch (IOException e) {
			e.printStackTrace();
			String errmsg = e.getMessage();
			Log.e(TAG, "关闭本地服务失败(" + errmsg + ")");
		}
	}

	private void close_local_sock() {
		try {
			if (server != null) {
				server.close();
			}
			if (rclient != null) {
				rclient.shutdownInput();
				rclient.close();
			}
			if (sclient != null) {
				sclient.shutdownOutput();
				sclient.close();
			}
			server = null;
			rclient = null;
			sclient = null;
		} catch (IOException e) {
			e.printStackTrace();
			String errmsg = e.getMessage();
			Log.e(TAG, "关闭本地服务失败(" + errmsg + ")");
		}
	}

	private void close_unix_pipe() {
		// Setting the flag first makes the reader loop stop at its next check. interrupt and join
		// then wait for the thread to end before a new pipe may start another one.
		stopVideoThread = true;
		try {
			if (mParcelRead != null) {
				mParcelRead.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			String errmsg = e.getMessage();
			Log.e(TAG, "关闭本地服务失败(" + errmsg + ")");
		}
		try {
			if (mParcelWrite != null) {
				mParcelWrite.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			String errmsg = e.getMessage();

			Log.e(TAG, "关闭本地服务失败(" + errmsg + ")");
		}
		if (videoThread != null) {
			videoThread.interrupt();
			try {
				videoThread.join();
			} catch (InterruptedException e) {
			}
			videoThread = null;
		}
	}

	public void close_sock() {
		if (mode == 0) {
			close_unix_sock();
		} else if (mode == 1) {
			close_local_sock();
		} else if (mode == 2) {
			close_unix_pipe();
		}
	}

	/**
	 * Returns the end that receives data: receiver, rclient or the pipe's read end, by mode. Null
	 * for other modes.
	 */
	public FileDescriptor getRecvFileDescriptor() {
		if (mode == 0) {
			return receiver.getFileDescriptor();
		} else if (mode == 1) {
			return ParcelFileDescriptor.fromSocket(rclient).getFileDescriptor();
		} else if (mode == 2) {
			return mParcelRead.getFileDescriptor();
		}
		return null;
	}

	/**
	 * Returns the end that sends data: sender, sclient or the pipe's write end, by mode.
	 */
	public FileDescriptor getSendFileDescriptor() {
		if (mode == 0) {
			return sender.getFileDescriptor();
		} else if (mode == 1) {
			return ParcelFileDescriptor.fromSocket(sclient).getFileDescriptor();
		} else if (mode == 2) {
			return mParcelWrite.getFileDescriptor();
		}
		return null;
	}
}
