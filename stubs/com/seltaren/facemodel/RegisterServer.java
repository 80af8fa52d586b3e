// Stand-in for the vendor's licence register server, which can't be had here. It listens on
// loopback, reads each request in ZYRegister's layout and always refuses it: the result digit
// '2' (invalid serial) at byte 18. It never grants a licence.
// Run: java -cp target/classes com.seltaren.facemodel.RegisterServer [port, default 18028]
package com.seltaren.facemodel;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RegisterServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 18028;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println("RegisterServer listening on " + server.getLocalSocketAddress());
			while (true) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					// "zytech", 10 digits of packet length, "88", 8 digits of serial length
					byte[] header = new byte[26];
					in.readFully(header);
					int serialLength = Integer.parseInt(new String(header, 18, 8, StandardCharsets.US_ASCII));
					in.readFully(new byte[serialLength]);
					socket.getOutputStream().write(String.format("zytech%010d88%c", 19, '2').getBytes(StandardCharsets.US_ASCII));
				} catch (IOException | NumberFormatException e) {
					System.out.println("RegisterServer: bad request: " + e);
				}
			}
		}
	}
}
