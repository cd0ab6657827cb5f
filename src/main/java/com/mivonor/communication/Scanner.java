/*
 * Runs a discovery thread that sends a UDP query to port 3000 on the IPv4 broadcast address and on
 * every last-byte variant of each IPv4 address of each up, non-loopback interface, then sleeps
 * SCAN_DELAY ms and repeats. A second thread, started from run(), receives on the same port 3000
 * socket and keeps only datagrams that start with the response prefix. Each reply is parsed into a
 * key/value map and merged by sender IP into the shared server list, and the listener is notified.
 * quit() clears the volatile flag and closes the socket so that both loops end.
 */
package com.mivonor.communication;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.mivonor.config.Settings;
import com.mivonor.config.Version;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * This thread is to scan for available PC servers
 * (on port 3000)
 *
 */
public class Scanner extends Thread
{
	//UDP socket listen port
	private static final int PORT = 3000;

	//time between 2 scans in ms
	public static final int SCAN_DELAY = 4000;
	
	/**
	 * May be null; addAddress checks before each callback.
	 */
	private ServerFoundListener mListener;
	
	/**
	 * Bound to PORT in run() and shared with the reader thread; closed by quit() or when the send
	 * loop ends.
	 */
	private DatagramSocket mServerSocket;

	/**
	 * Volatile so that a quit() call from another thread is seen by both the send loop and the
	 * reader loop.
	 */
	private volatile boolean mRunning;
	
	private static final String BROADCAST_QUERY = "obvatia_query";
	private static final String BROADCAST_RESPONSE = "obvatia_response";
	private static final String TAG = "Scanner";
	/**
	 * Only the reader thread adds or updates entries; getServersList hands out this same list
	 * object.
	 */
	private volatile ArrayList<Server> mServerList = new ArrayList<Server>(1);
	private Context mContext;
	
	/**
	 * The flag starts true, so the loops run as soon as start() is called.
	 */
	public Scanner(ServerFoundListener listener,Context context)
	{
		mListener = listener;
		mRunning = true;
		mContext = context;
	}
	
	/**
	 * If the reader is blocked in receive, closing the socket makes receive throw; that is logged,
	 * and the loop then sees the cleared flag and exits. The socket is null if run() has not
	 * created it yet.
	 */
	public void quit()
	{
		mRunning = false;
		if(mServerSocket != null)
		{
			mServerSocket.close();
		}
	}
	
	public List<Server> getServersList()
	{
		return mServerList;
	}
	
	@Override
	public void run() {
		Log.i(TAG,"Scanning for PC");
		
		try
		{
			// If the port is already bound this throws SocketException, which is caught at the end
			// of run(), so the thread ends without scanning.
			mServerSocket = new DatagramSocket(PORT);
			
			//Reading from socket
			new Thread(new Runnable() {
				
				
				public void run()
				{
					// Replies longer than 1024 bytes are cut to the buffer size.
					byte[] dataBuffer = new byte[1024];
			        DatagramPacket packet = new DatagramPacket(dataBuffer, dataBuffer.length);
			        while(mRunning)
			        {
			        	try {
							mServerSocket.receive(packet);
							
							// Only getLength bytes are decoded, so stale bytes left from an
							// earlier, longer datagram in the reused buffer are not read.
							String data = new String(packet.getData(),0,packet.getLength(),"UTF-8");
							Log.i(TAG, "received data="+data);
							// Anything else arriving on the port, such as a query datagram, is
							// logged and ignored.
							if(data.startsWith(BROADCAST_RESPONSE))
							{
								//sender address
								SocketAddress address = packet.getSocketAddress();
								//convert address to IP
								
								InetSocketAddress inetAddress = (InetSocketAddress)address;
								String dottedIP = inetAddress.getAddress().getHostAddress();
								
								//extract content from data
								HashMap<String, String> infos = parseResponse(data);
								addAddress(dottedIP,infos);
							}								
						} catch (IOException e) {
							// Includes the exception caused by quit() closing the socket; the loop
							// continues while mRunning is true.
							Log.i(TAG,"Exception reading from socket "+e.toString());
						}
			        
			        
			        try
			        {
			        	//Let other thread run
			        	Thread.sleep(1);
			        }
			        catch(InterruptedException e)
			        {
			        	e.printStackTrace();
			        }
			        }
					
				}
			}).start();
			
			
			//Sending broadcast query
			while(mRunning)
			{
				scan();
			
				try
				{
					// The wait comes after each full scan, so scans start SCAN_DELAY ms plus the
					// scan time apart.
					Thread.sleep(SCAN_DELAY);
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			
			mServerSocket.close();
		}
		catch(SocketException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The value sent as unlimited-play in every query; protected so a subclass can override it.
	 */
	protected String getPlayString()
	{
		return "yes";
	}
	
	protected Context getContext()
	{
		return mContext;
	}
	
	/**
	 * For example, "obvatia_response;name=PC;tracking=3;" gives {name=PC, tracking=3}. Tokens
	 * without '=' (such as the prefix) are dropped. The split is at the first '=', and a repeated
	 * key keeps its last value.
	 */
	private static HashMap<String, String> parseResponse(String data)
	{
		//extract response data
		StringTokenizer tokenizer = new StringTokenizer(data,";");
		
		HashMap<String, String> map = new HashMap<String, String>();
		
		while(tokenizer.hasMoreTokens())
		{
			String current = tokenizer.nextToken();
			int index = current.indexOf('=');
			if(index != -1)
			{
				String key = current.substring(0,index);
				// A token like "name=" gives an empty value, not a missing key.
				String value = current.substring(index+1,current.length());
				
				map.put(key, value);
			}
		}
		
		return map;
		
	}
	
	/**
	 * Scan for all interfaces and send message to all servers in local network 
	 */
	private void scan() 
	{
		try 
		{
			Enumeration<NetworkInterface> networkInterfaces = NetworkInterface
					.getNetworkInterfaces();
			
			while (networkInterfaces.hasMoreElements())
			{
				NetworkInterface ifAddr = networkInterfaces.nextElement();
				// Down and loopback interfaces are skipped, so no query is sent through them.
				if (ifAddr.isUp() && !ifAddr.isLoopback())
				{
					Enumeration<InetAddress> inetAddresses = ifAddr.getInetAddresses();
					while (inetAddresses.hasMoreElements())
					{
						InetAddress inetAddress = inetAddresses.nextElement();

						if (inetAddress.isLoopbackAddress()	|| !(inetAddress instanceof Inet4Address)) {
							// only IPv4 is handled
							continue;
						}
						
						// A new socket on a system-chosen port is opened for each address and
						// closed at the end of that address; if creating it fails, the
						// SocketException ends the whole scan.
						DatagramSocket clientSocket = new DatagramSocket();
						String userId = Settings.getUserId(mContext);
						// The query uses the same ';'-separated key=value form that parseResponse
						// reads, e.g.
						// "obvatia_query;clientver=66311;...;osname=Android;...;unlimited-play=yes;".
						String data = BROADCAST_QUERY+";clientver="+Version.getVersionInt(mContext)+";user_id="+userId+";"+
								"osname=Android;osver="+Build.VERSION.RELEASE+";protocol="+Protocol.DISCOVERY_VERSION+";unlimited-play="+getPlayString()+";";
						
						byte[] sendData;
						try {
							sendData = data.getBytes("UTF-8");


						// The limited broadcast address, sent once per local IPv4 address.
						byte[] allIPs = {(byte)255,(byte)255,(byte)255,(byte)255};
						try
						{
							sendQuery(allIPs, sendData, clientSocket);
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}

						// The last byte of this array is overwritten below to address each host.
						byte[] address = inetAddress.getAddress();
						
						//send data to all address 0-255 
						int start = -128;
						// i runs from -128 to 127, which as a byte covers all 256 values of the
						// last octet: -128..-1 become 128..255 and 0..127 stay as they are. Only
						// that octet changes, whatever the interface's prefix length.
						int stop = 128;
						
						try
						{
							// The try is outside the loop, so one failed send skips the remaining
							// addresses for this local address.
							for (int i=start; i < stop; i++) 
							{
								//change last byte
								address[3] = (byte) i;
								
								sendQuery(address, sendData, clientSocket);
							}
						}
						catch(IOException e)
						{
							e.printStackTrace();
						}
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						
						clientSocket.close();
					}
				}
			}

		} catch (SocketException e) {
			// This scan is dropped; the send loop tries again after SCAN_DELAY.
			Log.e(TAG, "Unable to scan network interface", e);
		}

	}
	
	/**
	 * Send the query to the given address
	 * @param address
	 * @param sendData
	 * @param clientSocket
	 */
	private void sendQuery(byte[] address, byte[] sendData,DatagramSocket clientSocket) throws IOException
	{
		// A 4-byte array always gives an IPv4 address, so no name lookup is done.
		InetAddress byAddress = InetAddress.getByAddress(address);
		DatagramPacket sendPacket = new DatagramPacket(sendData,sendData.length, byAddress,
				PORT);
		
		clientSocket.send(sendPacket);
	}
	
	/**
	 * Runs on the reader thread. It does a linear search by IP string: a known server gets its map
	 * replaced, and an unknown one is appended. The listener fires in both cases, so every reply
	 * triggers a callback.
	 */
	private void addAddress(String ip,HashMap<String, String> infos) 
	{
		boolean found = false;
		for(Server server : mServerList)
		{
			if(ip.equals(server.getAddress()))
			{
				//update information
				server.setHashMap(infos);
				if(mListener != null)
				{
					mListener.onServerFound();
				}
				found = true;
				break;
			}
		}
		
		if(!found)
		{
			mServerList.add(new Server(ip,infos));
			if(mListener != null)
			{
				mListener.onServerFound();
			}
		}		
		
	}
}
