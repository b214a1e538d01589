package info.backx.xtreamertvutility;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens for mDNS replies on its own thread and reports each IPv4 address record to the
 * registered listeners. lookup() sends the query.
 */
public final class DiscoverServer implements Runnable {
	static final String tag = "Xtreamer DiscoverServer";

	Thread myThread;

	/** mDNS PTR query for _blapi._tcp.local */
	private static final byte[] MulticastDNSQuery = { 0x00,  // byte 00
		0x00,  // byte 01
		0x00,  // byte 02
		0x00,  // byte 03
		0x00,  // byte 04
		0x01,  // byte 05
		0x00,  // byte 06
		0x00,  // byte 07
		0x00,  // byte 08
		0x00,  // byte 09
		0x00,  // byte 10
		0x00,  // byte 11
		0x06,  // byte 12
		0x5f,  // byte 13 "_"
		0x62,  // byte 14 "b"
		0x6c,  // byte 15 "l"
		0x61,  // byte 16 "a"
		0x70,  // byte 17 "p"
		0x69,  // byte 18 "i"
		0x04,  // byte 19
		0x5f,  // byte 20 "_"
		0x74,  // byte 21 "t"
		0x63,  // byte 22 "c"
		0x70,  // byte 23 "p"
		0x05,  // byte 24
		0x6c,  // byte 25 "l"
		0x6f,  // byte 26 "o"
		0x63,  // byte 27 "c"
		0x61,  // byte 28 "a"
		0x6c,  // byte 29 "l"
		0x00,  // byte 30
		0x00,  // byte 31 type
		0x0c,  // byte 32 .. PTR
		0x00,  // byte 33 class
		0x01  }; // byte 34 .. IN

	
	/**InetAddress of the multicast domain*/
	InetAddress multicastAddressGroup;
	/**Port number of the MultiCastDnsAddress*/
	int multicastPort;
	static final String MultiCastDnsIP = "224.0.0.251";
	static final int MultiCastDnsPort = 5353;
	/** our socket */
	MulticastSocket socket;
	private Application app;
	/**Callback list; the receive thread reads it while the UI thread may change it*/
	CopyOnWriteArrayList<DiscoveryListener> listeners;

	String serviceName;
	private WifiManager wm;
	private WifiManager.MulticastLock ml;

	/**
	 * Wraps sendPacket so that lookup() can run it on a separate thread.
	 */
	private Runnable SendRunnable = new Runnable() {
		public void run() {
			sendPacket();
		}
	};

	public void setServiceName(String service) {
		serviceName = service;
	}

	public void addListener(DiscoveryListener Listener) {
		if (listeners != null && !listeners.contains(Listener)) {
			listeners.add(Listener);
		}
	}

	public void removeListener(DiscoveryListener Listener) {
		if (listeners != null) {
			listeners.remove(Listener);
		}
	}

	/**
	 * Lookup servers
	 * called by main program
	 */
	public void lookup() {
		// Starts a new thread on each call, so the caller never does the network send itself.
		Thread LookupThread = new Thread(null, SendRunnable, "Send discovery");
		LookupThread.start();
	}

	/**
	 * Called when a server has responded
	 * all listeners are notified
	 */
	protected void gotReply(ServerDescription result) {
		// Runs on the receive thread, not on the thread that registered the listener.
		for (DiscoveryListener listener : listeners) {
			listener.foundServer(result);
		}
	}

	static final int socketTimeOut = 500;
	static final int maxcnt = 10;
/**Stop listening*/
	public void stop() {
		 // run() checks the counter only between receives, so the loop stops within one socket
		 // timeout, about 500 ms.
		 loopcnt=maxcnt; 
	}

	private volatile int loopcnt;

	public DiscoverServer(Application app) {
		this.app = app;

		try {
			multicastAddressGroup = InetAddress.getByName(MultiCastDnsIP);
			// mDNS port
			multicastPort = MultiCastDnsPort;
			// The socket binds the mDNS port and joins the group before the receive thread starts.
			// If any step throws, listeners stays null and no thread runs.
			socket = new MulticastSocket(multicastPort);
			socket.joinGroup(multicastAddressGroup);

			socket.setSoTimeout(socketTimeOut);
			listeners = new CopyOnWriteArrayList<DiscoveryListener>();
			wm = (WifiManager) this.app.getSystemService(Context.WIFI_SERVICE);
			// Without this lock Wi-Fi may filter out multicast packets. run() releases it when its
			// loop ends.
			ml=wm.createMulticastLock(tag);
			ml.acquire();
			// only socket timeouts count towards the end of the loop; reset before the thread
			// starts, so that an early stop() holds
			loopcnt = 0;
			myThread = new Thread(this, "Discovery listener");
			myThread.start();
			Log.e(tag, "CTOR ok");
		} catch (IOException e) {
			Log.e(tag, "Exception: " + e);
		}
	}

	/**
	 * Runnable that will receive packets
	 */
	public void run() {

		byte[] inBuf = new byte[1024];

		DatagramPacket packet = new DatagramPacket(inBuf, inBuf.length);

		// The loop ends after 10 timeouts of 500 ms in total, roughly 5 s without traffic, or
		// earlier through stop().
		while (loopcnt < maxcnt) {
			try {
				// Wait for a response
				Log.e(tag, "Waiting to receive packet ...");
				socket.receive(packet);
				Log.e(tag, "Received packet, length " + packet.getLength());
				// Zero flags mark a query, including our own query looped back, so it is skipped.
				if (inBuf[2] == 0 && inBuf[3] == 0) {
					continue;
				}
				// Bytes are signed, so 0x84 arrives as -124, and adding 256 gives 132. Only
				// replies with flags 0x84 0x00 are decoded.
				if (inBuf[2] + 256 != 0x84 || inBuf[3] != 0) {
					continue;
				}
				Log.e(tag, "Received a valid packet, length "
						+ packet.getLength() + " offset " + packet.getOffset());
				DecodeAndNotify(packet);

			} catch (SocketTimeoutException exc) {
				Log.e(tag, "Socket timeout occurred");
				loopcnt++;
			} catch (IOException exc) {
			}
		}
		ml.release();
		// closing leaves the group and frees the mDNS port
		socket.close();
		Log.e(tag, "Terminating");
	}

	/**
	 * send packet to discovery multicast group
	 */
	protected void sendPacket() {
		try {
			DatagramPacket packet = getQueryPacket();

			socket.send(packet);

			Log.e(tag, "sendPacket ok");
		} catch (IOException exc) {
			Log.e(tag, "sendPacket exception: " + exc);
		}
	}

	protected DatagramPacket getQueryPacket() {
		byte buf[] = new byte [MulticastDNSQuery.length];
		// Bytes 0-11 are the DNS header, and only byte 5 is set. Everything from byte 12 on is
		// copied from the table.
		for(int i=0;i<12;i++) {
			buf[i]=0;
		}
		buf[5]=0x01;
		for(int i=0;i<MulticastDNSQuery.length-12;i++) {
			buf[12+i]=MulticastDNSQuery[12+i];
		}
		DatagramPacket packet = new DatagramPacket(buf, MulticastDNSQuery.length);
		 packet.setAddress(multicastAddressGroup);
		 packet.setPort(multicastPort);
		return packet;
	}
	
	/**
	 * Reads a big-endian unsigned 16-bit value. Bytes 0x01 0xFF give 1*256 + 255 = 511.
	 */
	private int getWord(byte [] data, int offset) {
		int i1=data[offset];
		if(i1<0)
			i1+=256;
		int i2=data[offset+1];
		if(i2<0) {
			i2+=256;
		}
		return i1*256+i2;
	}
	
	/**
	 * Returns the single label at offset, following a compression pointer if there is one. Returns
	 * null when the offset, length or pointer falls outside the data.
	 */
	private String getString (byte [] data, int bufferlength, int offset) {
		String result="";
		if(offset<0 || offset>=bufferlength) {
			return null;
		}
		byte slen = data[offset];
		if(slen<0) {
			if(offset+1>=bufferlength) {
				return null;
			}
			// Example: bytes 0xC0 0x0C give 49164, which masks to target 12.
			int target = 0x3ff&getWord(data, offset);
			// compression pointers refer to earlier data in the packet
			if(target>=offset) {
				return null;
			}
			result = getString(data, bufferlength, target);
		} else {
			if(offset+1+slen>bufferlength) {
				return null;
			}
			for(int len=0;len<slen;len++) {
				result+=(char)(data[offset+len+1]);
			}
		}
		return result;
	}
	
	/**
	 * Decode the received DatagramPacket and notify listeners
	 * @param packet
	 */
	private void DecodeAndNotify(DatagramPacket packet) {
		byte [] data = packet.getData();
		int end = Math.min(packet.getLength(), data.length);
		if(end<12) {
			return;
		}
		// Bytes 6-7 hold the answer count and bytes 10-11 the additional count. Records are read
		// from byte 12 on.
		int numberOfAnswerRRs=getWord(data, 6);
		int numberOfAdditionalRRs=getWord(data, 10);
		
		int length = numberOfAnswerRRs+numberOfAdditionalRRs;
		int offset = 12;
		int labelType = 0;
		while(length-- > 0 && offset<end) {
			Log.e(tag, "Reading buffer at "+offset);
			String domain="";
			/*
			 * A label length byte with the two top bits set is a compression
			 * pointer; its lower bits give the offset of the name in the packet.
			 */
			byte labelLength=data[offset];
			// Inline labels are joined with dots until a zero length byte. A pointer takes two
			// bytes and ends the name.
			while(labelLength!=0) {
				labelType=labelLength&0xc0;
				String str;
				if(labelType==0) {
					str = getString(data, end,offset);
					offset++;
					offset+=labelLength;
					if(offset>=end) {
						return;
					}
					labelLength= data[offset];
				} else {
					if(offset+1>=end) {
						return;
					}
					labelType = getWord(data, offset);
					str = getString(data, end,offset);
					offset+=2;
					labelLength=0;
				}
				if(domain.length()!=0) {
					domain=domain+"."+str;
				} else {
					domain=str;
				}
			}
			// Only an inline name ends with a zero byte to skip. A name ending in a pointer has
			// none.
			if(labelType==0) {
				offset++;// the trailing zero
			}
			if(offset+10>end) {
				return;
			}
			
			// The fixed part after the name is type (2), class (2), TTL (4) and data length (2),
			// so the record data starts 10 bytes later.
			int Type = getWord(data, offset);
			int RDLength = getWord(data, offset+8);
			int RData = offset+10;
			if(RData+RDLength>end) {
				return;
			}
			// Only type 1 records with four data bytes produce a server. The name is the record's
			// owner name, and the port stays 0.
			if(Type==1) {
			if(RDLength==4) {
				byte address[] = new byte[4];
				for(int i=0;i<4;i++) {
					address[i]=data[RData+i];
				}
				InetAddress add = null;
				try {
					// With exactly four bytes, getByAddress does not throw.
					add = InetAddress.getByAddress(address);
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
				ServerDescription desc = new ServerDescription();
				desc.name=domain;
				desc.address=add;
				desc.port=0;
				gotReply(desc);
			} else {
				Log.e(tag, "Unexpected address length "+RDLength);
			}
			}
			// Every record, used or not, is skipped by its data length.
			offset=RData+RDLength;
		}
	}
	

}
