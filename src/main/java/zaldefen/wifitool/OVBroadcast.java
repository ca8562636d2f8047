/*
 * Runs a background service that listens on UDP port 2000 for 32-byte device announcements,
 * rejects any datagram with the wrong length or the wrong four-byte ASCII prefix, and decodes an
 * IPv4 address, a name of up to 16 bytes and 16-bit big-endian values. Each accepted packet is
 * rebroadcast as an Intent. onCreate starts the UdpSender loop on its own thread, and onDestroy
 * interrupts that thread and closes its socket. The Wi-Fi multicast lock is held around each
 * blocking receive. DatagramWorker parses the same layout and also reads a width and a height; it
 * sends one Intent for the first accepted packet, then closes its socket and stops the whole
 * service.
 */
package zaldefen.wifitool;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class OVBroadcast extends Service {

	public static final String CMD = "cmd";
	/**
	 * The DatagramWorker uses this action and the EXTRA_ keys below, but UdpSender sends under
	 * literal action and key strings, so receivers of each must register for the matching names.
	 */
	public static final String ACTION_DEV_FOUND = "zaldefen.wifitool.ACTION.device_found";
	public static final String EXTRA_HOST_ADDR = "extra_host_ip";
	public static final String EXTRA_HOST_NAME = "extra_host_name";
	public static final String EXTRA_AVOL = "extra_avol";
	public static final String EXTRA_AV_WIDTH = "extra_av_width";
	public static final String EXTRA_AV_HEIGHT = "extra_av_height";

	public static final String START_THREAD = "start_thread";
	public static final String KEY_ALERT_MODE = "alertmode";


	/**
	 * Starts at 0 in onCreate and is replaced by the integer parsed from the KEY_ALERT_MODE extra
	 * on each start.
	 */
	private int alert_avol;

	WifiManager wifi;
	private WifiManager.MulticastLock multicastLock;

	private DatagramWorker mDatagramWorker;

	@Override
	public IBinder onBind(Intent intent) {
		dbg.d("Service bind");

		// Returning null means clients cannot bind, so the service is driven only through start
		// intents.
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		dbg.d("Service unbind");
		super.onUnbind(intent);
		// Returning false asks the system not to call onRebind later.
		return false;
	}

	public void onCreate() {
		dbg.d("Service create");
		super.onCreate();

		alert_avol = 0;
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
		multicastLock = wifi.createMulticastLock("zaldefen"+"-"+"wifi"+"-"+"tools");

		// The receiver starts at creation, before onStart delivers any extras.
		trecv=new UdpSender();
		mThread = new Thread(trecv);
		mThread.start();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		dbg.d("Service start");
		super.onStart(intent, startId);

		// The intent can be null when the system restarts the service; the extra must be a decimal
		// string, or Integer.parseInt throws NumberFormatException.
		if (intent != null) {
			Bundle bd = intent.getExtras();
			String avol = bd.getString(KEY_ALERT_MODE);
			alert_avol = Integer.parseInt(avol);
		}
	}

	@Override
	public void onDestroy() {
		dbg.d("Service destroy");
		// Interrupting alone does not unblock DatagramSocket.receive; closing the socket makes
		// receive throw, the inner loop breaks, and the outer loop then sees the interrupt flag
		// and exits.
		mThread.interrupt();
		trecv.close();
		super.onDestroy();
	}

	private Thread mThread;

	private UdpSender trecv;
	class UdpSender implements Runnable {
		/**
		 * Replaced on every pass of the outer loop, so close() acts on whichever socket is
		 * current.
		 */
		private DatagramSocket udpSocket;
		public void close() {
			udpSocket.close();
		}
		@Override
		public void run() {
			dbg.d("broadcast thread start");			

			while(true){
				dbg.w("---------check wifi start-------");
				if (Thread.currentThread().isInterrupted()) {
					break;
				}

				try {
					// The socket is created unbound so the reuse option can take effect before
					// bind.
					udpSocket = new DatagramSocket(null);
					udpSocket.setReuseAddress(true); //允许重用断开后的端口，否则需要一段等待时间。
					udpSocket.bind(new InetSocketAddress(2000));
					dbg.w("udpSocket = new DatagramSocket(2000);");
				} catch (Exception e) {
					dbg.d("Service cannot bind p2000");
					dbg.e(e.getMessage());
					// A bind failure ends the thread for good; nothing retries it.
					return;
				}

				// One buffer serves every datagram, so each packet's fields are read before the
				// next receive overwrites them.
				byte[] recv = new byte[1024];
				DatagramPacket dataPacket = new DatagramPacket(recv,recv.length);
				System.out.println("dataPacket = new DatagramPacket(recv, recv.length);");

				while (true) {
					dbg.w(" ----------while true---------------");		
					try {
						dbg.w(" ----------try---------------");	
						// The lock is acquired before every receive and released in the finally
						// block whether receive returns or throws, keeping acquire and release
						// counts equal on each pass.
						multicastLock.acquire();
						udpSocket.receive(dataPacket);
						System.out.println(" ----------udpSocket.receive(dataPacket)---------------");	
					} catch (Exception e) {
						dbg.d("Service recv exception");
						dbg.e(e.getMessage());
						// Closing here lets the outer loop bind a fresh socket on its next pass.
						udpSocket.close();
						break;
					} finally {
						multicastLock.release();
					}

					//recv the invaild data.
					if (dataPacket.getLength() != 32){
						dbg.w("dataPacket.getLength() != 32");
						// Any length other than exactly 32 bytes is ignored.
						continue;
					}
					else
					{
						dbg.w("dataPacket.getLength() == 32");
					}
					// reject packets without the magic number "8713"
					if (recv[0] != '8' || recv[1] != '7' || recv[2] != '1' || recv[3] != '3'){
						dbg.d(" Service bd magicnumber error");
						continue;
					}

					dbg.w("Service bd magicnumber error right");

					Intent intent = new Intent();
					intent.setAction("com.example.OV780wifi.devbd");

					// Bytes 4 to 7 are the address octets in order; masking turns signed bytes
					// into 0..255, e.g. byte -64 becomes 192.
					intent.putExtra("ipaddr", 
							String.format("%d.%d.%d.%d", 
									recv[4] & 0xFF,
									recv[5] & 0xFF,
									recv[6] & 0xFF,
									recv[7] & 0xFF));
					dbg.w(" wifi is connected");


					//get the name.
					int i=0;
					// The name field is bytes 8 to 23; the scan stops at the first zero byte, so i
					// ends between 0 and 16, and 16 when no zero byte is present.
					for (i=0; i < 16; i++) {
						if (recv[i+8] == 0)
							break;
					}
					byte[] name = new byte[i];
					for (int j=0; j < i; j++) {
						name[j] = recv[j+8];
					}
					// new String(byte[]) decodes with the platform default charset.
					intent.putExtra("name", new String(name));
					//Get the avol
					int avol = (recv[24] & 0xFF) << 8 | (recv[25] & 0xFF);
					intent.putExtra("avol", avol);					
					// Sent once for every valid packet, with no rate limit.
					sendBroadcast(intent);		
				}
			}
			dbg.d("Service recv interrupted");
		}
	}


	/**
	 * Receiver run on its own thread by start(); the service shuts down once it has broadcast an
	 * announcement.
	 */
	class DatagramWorker implements Runnable {

		public DatagramPacket packet;

		private static final int DEFAULT_PORT = 2000;
		private static final int DEFAULT_BUFFER_SIZE = 1024;
		private static final int VALID_PACKET_SIZE = 32;

		/**
		 * Starting at -1 lets the first valid packet always pass the one-second check.
		 */
		private long mLastTimeRecvPkt = -1;

		// broadcast port
		private int mPort = 0;
		private boolean mRunning = false;
		/**
		 * Retry delay in seconds, doubled before each sleep.
		 */
		private int retryCount = 1;

		private Thread mThread;
		private DatagramSocket udpSocket;


		public void start() {
			start(DEFAULT_PORT);
		}

		public void start(int port) {
			// Calling start again on the port already in use does nothing; any other port stops
			// the old thread first.
			if (mRunning && mPort == port) {
				return;
			}    	    	
			stop();
			mPort = port;
			mRunning = true;
			mThread = new Thread(this);    	
			mThread.start();
		}

		public void stop() {
			if (mRunning == true) {
				mRunning = false;
				if (mThread != null) {
					try {
						mThread.interrupt();
						// join waits at most 100 ms, so stop can return while the old thread is
						// still running.
						mThread.join(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						dbg.e(e);
					}

					mThread = null;
				}    	    	
			}
		}

		protected void finalize() {
			try {
				super.finalize();        		
				stop();
			} catch (Exception e) {
				dbg.e(e);
				e.printStackTrace();
			} catch (Throwable e) {
				dbg.e(e);
				e.printStackTrace();
			}
		}

		@Override
		public void run() {
			mRunning = true;
			byte[] recv = new byte[DEFAULT_BUFFER_SIZE];
			packet = new DatagramPacket(recv, DEFAULT_BUFFER_SIZE);
			// 1024 >> 10 is 1, so the log shows 1Kb.
			dbg.d("DatagramPacket created, size=" + (DEFAULT_BUFFER_SIZE >> 10) + "Kb");

			boolean socketRunning = false;

			while (mRunning == true) {
				try {
					// The socket is bound once and then reused; socketRunning stays false when
					// binding throws, so the next pass tries to bind again.
					if (!socketRunning) {
						dbg.i("broadcast thread start, receiving pkgs from port@" + mPort);
						udpSocket = new DatagramSocket(null);
						udpSocket.setReuseAddress(true); //允许重用断开后的端口，否则需要一段等待时间。
						udpSocket.bind(new InetSocketAddress(mPort));
						dbg.d("DatagramSocket created port@" + mPort);
						socketRunning = true;
					}
					dbg.d("receive a data package");
					multicastLock.acquire();
					udpSocket.receive(packet);
					multicastLock.release();
				} catch (SocketException e) {
					dbg.e("Service cannot bind port@" + mPort, e);

					try {
						// Delays go 2, 4, 8, 16, 32, 64, 128 seconds; the next doubling gives 256,
						// which exceeds 180 and resets to 1.
						retryCount *= 2;
						if (retryCount > 180) retryCount = 1;
						// wait for a time to retry
						Thread.sleep(retryCount * 1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					continue;
				} catch (IOException e) {
					dbg.e("reveive pkg err: " + e);
					retryCount *= 2;
					if (retryCount > 180) retryCount = 1;
					try {
						Thread.sleep(retryCount * 1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// An I/O error other than SocketException returns from run after the delay,
					// skipping the cleanup at the end.
					return;
				} catch (Exception e) {
					dbg.e("reveive pkg err: " + e);
					retryCount *= 2;
					if (retryCount > 180) retryCount = 1;
					try {
						Thread.sleep(retryCount * 1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					continue;
				}

				dbg.i("packet-addr: " + packet.getAddress());
				dbg.i("packet-port: " + packet.getPort());

				if (packet.getLength() != VALID_PACKET_SIZE) {
					dbg.e("received invalidate packet, length=" + packet.getLength());
					continue;
				}

				StringBuilder sb = new StringBuilder();
				sb.append("packet-data: ");
				for (int i=0; i < VALID_PACKET_SIZE; i++) {
					// toHexString sign-extends negative bytes, so byte -64 prints as ffffffc0.
					sb.append(Integer.toHexString(recv[i]));
					if (i != VALID_PACKET_SIZE - 1) sb.append(", ");
				}
				dbg.i(sb.toString(), new String(recv, 0, VALID_PACKET_SIZE));

				// the magic number must be "8713"
				if (recv[0] != '8' || recv[1] != '7' || recv[2] != '1' || recv[3] != '3'){
					dbg.e(" Service bad magic number error");
					continue;
				}

				Intent intent = new Intent();
				intent.setAction(OVBroadcast.ACTION_DEV_FOUND);

				String ipAddr = String.format("%d.%d.%d.%d", btoi(recv[4]), btoi(recv[5]), btoi(recv[6]), btoi(recv[7]));
				intent.putExtra(OVBroadcast.EXTRA_HOST_ADDR, ipAddr);

				//get the name, max 16.
				int i = 0;
				for (i=0; i < 16; i++) {
					if (recv[i+8] == 0)
						break;
				}
				// Takes exactly i bytes from offset 8 and decodes them with the default charset.
				String nameStr = new String(recv, 8, i);
				intent.putExtra(OVBroadcast.EXTRA_HOST_NAME, nameStr);
				dbg.e("avol rev name: " + nameStr);

				/**
				 * 已经收到报文的长度,在解析时就不需要判断是否满足各个int类型所需要的长度了
				 */
				//Get the avol
				int avol = btoi2(recv[24]) | btoi(recv[25]);
				// Bytes 24 (high) and 25 (low) form the value, e.g. 0x01 and 0x2C give 256 + 44 =
				// 300.
				intent.putExtra("avol", avol);

				//Get the A/V (Audio&Video) width and height
				int width = btoi2(recv[28]) | btoi(recv[29]);
				// Width comes from bytes 28 and 29 and height from bytes 30 and 31, both
				// big-endian; bytes 26 and 27 are never read.
				int height = btoi2(recv[30]) | btoi(recv[31]);

				dbg.d("WiFiCam is connected, ipAddr=" + ipAddr, "width="+width, "height="+height, "avol="+avol);

				// If either value is zero, both are replaced, e.g. 320 by 0 becomes 640 by 240.
				if (width == 0 || height == 0) {
					width = 640;
					height = 240;
				}    					

				intent.putExtra(OVBroadcast.EXTRA_AV_WIDTH, width);
				intent.putExtra(OVBroadcast.EXTRA_AV_HEIGHT, height);

				long curTime = System.currentTimeMillis();
				// The loop exits after the first send, so the else branch is reached only when run
				// is started again within one second of that send.
				if (curTime - mLastTimeRecvPkt >= 1000) { // block the *continuous* recv frequent
					mLastTimeRecvPkt = curTime;
					sendBroadcast(intent);
					WifiInfo info = wifi.getConnectionInfo();
					dbg.e("WiFiCam info: " + info);
					// Leaving the loop runs the cleanup below, which closes the socket and stops
					// the service.
					break;
				} else {
					continue;
				}
			}

			dbg.e("stop receving avol broadcast...");
			udpSocket.close();
			udpSocket = null;
			packet = null;
			// Stops the enclosing service, whose onDestroy also stops the UdpSender thread.
			stopSelf();
		}
	}

	/**
	 * Reads a byte as unsigned, 0..255.
	 */
	private static final int btoi(byte b) { 
		return b & 0xff;
	}
	/**
	 * Places a byte as the high half of a 16-bit value, e.g. 0xFF gives 0xFF00; OR-ing it with
	 * btoi of the next byte forms the whole value.
	 */
	private static final int btoi2(byte b) {
		return (b << 8) & 0xff00;
	}
	/**
	 * Keeps only the low 8 bits of an int.
	 */
	private static final int keepL8(int i) {
		return i & 0xff;
	}


}
