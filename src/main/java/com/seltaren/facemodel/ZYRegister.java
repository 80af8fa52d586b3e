/*
 * Runs one online license registration over a plain TCP socket: onlineAuthorization base64-decodes
 * a device serial, connects, sends one framed request, reads one reply and maps its status to a
 * base64 authorization string or a RegisterException. connect, register and close share the socket
 * and its two streams, so connect must run first, and close runs in finally on every path.
 */
package com.seltaren.facemodel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.gdface.license.RegStatus;
import net.gdface.license.RegisterException;
import net.gdface.utils.Base64Utils;

public class ZYRegister {
	/**
	 * 官方的注册服务器地址, unless the system property zyf.register.host names another
	 */
	private static final String LICENSE_SERVER_HOST = "register.example";
	/**
	 * 官方的注册服务器端口
	 */
	private static final int LICENSE_SERVER_PORT = 18028;

	private Socket socket;
	private OutputStream os;
	private InputStream is;

	private ZYRegister() {
	};

	/**
	 * 连接注册服务器
	 * 
	 * @throws IOException
	 */
	void connect() throws IOException {

		// When the zyf.register.host system property is set it replaces the default host; the port
		// stays fixed.
		socket = new Socket(System.getProperty("zyf.register.host", LICENSE_SERVER_HOST), LICENSE_SERVER_PORT);
		os = socket.getOutputStream();
		is = socket.getInputStream();
	}

	/**
	 * 
	 * @param serial
	 *            获取序列号的byte[],ZYGetKeyCode得到的KeyCode,base64解码后得到
	 * @param result
	 *            验证结果,保存在一个int数组中，长度为1
	 * @param authorization
	 *            注册成功时由注册服务器返回的授权数据
	 * @return 错误代码 0：成功, 1:读取响应失败, 2:响应数据长度不足,其他值为服务器返回的结果
	 * @throws java.io.IOException
	 */
	int register(byte[] serial, int[] result, byte[] authorization)
			throws IOException {
		// The socket is only set by connect, so calling register without it fails here before
		// anything is sent.
		if (null == socket) {
			throw new IllegalArgumentException(
					"socket must not be null,must call registerConnect firstly");
		}
		ByteArrayOutputStream msg = new ByteArrayOutputStream();
		msg.write("zytech".getBytes());
		// The 26 counts the header bytes: 6 for the tag, 10 length digits, 2 for "88" and 8
		// serial-length digits; a 100-byte serial gives 126, sent as "0000000126" then "00000100"
		// before the serial.
		long packlength = serial.length + 26;
		msg.write(String.format("%010d88", packlength).getBytes());
		msg.write(String.format("%08d", serial.length).getBytes());
		msg.write(serial);
		os.write(msg.toByteArray());
		os.flush();
		byte[] responseData = new byte[1024];
		// One read of at most 1024 bytes is taken as the whole reply.
		int count = is.read(responseData);
		if (count < 0) {
			return 1;
		}
		if (count < 19) {
			return 2;
		}
		// The status is the ASCII digit at offset 18 turned into its number, so '0' gives 0; on
		// success authorization.length bytes (32 from onlineAuthorization) are copied from offset
		// 27.
		result[0] = responseData[18] - '0';
		if (result[0] == 0) {
			System.arraycopy(responseData, 27, authorization, 0,
					authorization.length);
			return 0;
		} else {
			return result[0];
		}
	}

	/**
	 * 关闭与服务器的连接，释放所有资源
	 */
	void close() {
		try {
			if (null != is) {
				is.close();
			}
			if (null != os) {
				os.close();
			}
			if (null != socket) {
				socket.close();
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String onlineAuthorization(String encryptionSerial)
			throws RegisterException {
		ZYRegister register = new ZYRegister();
		try {
			register.connect();
			int[] result = new int[1];
			byte[] authorization = new byte[32];
			byte[] decode = Base64Utils.decode(encryptionSerial);
			int retval = register.register(decode, result,
					authorization);
			switch (retval) {
			case 0:
				return new String(Base64Utils.encode(authorization));
			case 1:
				throw new RegisterException(RegStatus.REG_DATA_ERR);
			case 2:
				throw new RegisterException(RegStatus.REG_INVALID_SERIAL);
			case 3:
				throw new RegisterException(RegStatus.REG_UNKNOW_ERROR);
			case 4:
				throw new RegisterException(RegStatus.REG_REACH_UPLIMIT);
			default:
				throw new RegisterException(RegStatus.REG_UNKNOW_ERROR);
			}

		} catch (Exception e) {
			// Every exception from the try block, the switch's own RegisterException included,
			// reaches the caller wrapped in a new RegisterException.
			throw new RegisterException(e);
		} finally {
			register.close();
		}
	}
}
