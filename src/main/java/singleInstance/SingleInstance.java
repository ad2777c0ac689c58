/*
 * port and server are set by isInstanceRunning() and used by the other two methods, so it must be
 * called first. lock() needs it to have returned false, because only then is server open.
 * Arguments travel as an int count followed by each string in writeUTF form, with one list per
 * connection.
 */
package singleInstance;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Keeps a program to one instance: the first start holds a port on the loopback address, a second
 * start sends its arguments there and the first hands them to its SingleInstanceHandler.
 */
public class SingleInstance {
	private static int port;
	private static ServerSocket server;

	/**
	 * Tries to take the port. If another instance holds it, true is returned.
	 */
	public static boolean isInstanceRunning(int port) throws IOException {
		SingleInstance.port = port;
		try {
			server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			return false;
		} catch (BindException e) {
			return true;
		}
	}

	public static void sendArgsToInstance(String[] args) throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
				DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
			out.writeInt(args.length);
			for (String arg : args) {
				out.writeUTF(arg);
			}
		}
	}

	/**
	 * Listens on the port taken by isInstanceRunning and passes each received argument list to
	 * the handler.
	 */
	public static void lock(final SingleInstanceHandler handler) {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				while (true) {
					try (Socket s = server.accept(); DataInputStream in = new DataInputStream(s.getInputStream())) {
						String[] args = new String[in.readInt()];
						for (int i = 0; i < args.length; i++) {
							args[i] = in.readUTF();
						}
						handler.passArguments(args);
					} catch (IOException e) {
						// A broken connection is only printed, and the loop accepts the next one.
						e.printStackTrace();
					}
				}
			}
		});
		// Daemon, so the endless listener never keeps the program alive.
		t.setDaemon(true);
		t.start();
	}
}
