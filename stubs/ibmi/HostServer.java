// Stand-in for the IBM i host servers that jt400 talks to: the port mapper (449), the sign-on
// server and the remote command server, on 127.0.0.1. It is not an IBM i and a sign-on stand-in
// too: it accepts any user and password. It runs only the programs named at start, each of which
// hands its parameters back unchanged; a call to any other program fails with an escape message.
package ibmi;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class HostServer {

	static final int SIGNON_PORT = 8476;
	static final int COMMAND_PORT = 8475;
	/**
	 * A fixed release, unlike a real host server, which reports the release it runs.
	 */
	static final int VRM = 0x00070500;
	static final Charset EBCDIC = Charset.forName("IBM037");
	private static final Set<String> programs = new HashSet<>();
	private static final AtomicInteger jobNumber = new AtomicInteger();

	interface Handler {
		void handle(Socket socket) throws IOException;
	}

	/**
	 * @param args
	 *            the programs it serves, as LIBRARY/PROGRAM
	 */
	public static void main(String[] args) throws IOException {
		for (String program : args) {
			programs.add(program.toUpperCase());
		}
		listen(449, HostServer::portMapper);
		listen(SIGNON_PORT, HostServer::serve);
		listen(COMMAND_PORT, HostServer::serve);
		System.out.println("IBM i stand-in serving " + programs);
	}

	static void listen(int port, Handler handler) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> {
						try (Socket s = socket) {
							handler.handle(s);
						} catch (IOException e) {
							// the client went away
						}
					}).start();
				} catch (IOException e) {
					return;
				}
			}
		}).start();
	}

	/**
	 * The client sends the bare service name and reads '+' and the port.
	 */
	static void portMapper(Socket socket) throws IOException {
		byte[] name = new byte[32];
		int n = socket.getInputStream().read(name);
		String service = n > 0 ? new String(name, 0, n, StandardCharsets.US_ASCII) : "";
		int port = "as-signon".equals(service) ? SIGNON_PORT : "as-rmtcmd".equals(service) ? COMMAND_PORT : 0;
		socket.getOutputStream().write(ByteBuffer.allocate(5).put((byte) (port > 0 ? '+' : '-')).putInt(port).array());
	}

	/**
	 * One request after another until the client ends the job or closes the socket.
	 */
	static void serve(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = socket.getOutputStream();
		while (true) {
			int length;
			try {
				length = in.readInt();
			} catch (EOFException e) {
				return;
			}
			byte[] req = new byte[length];
			ByteBuffer.wrap(req).putInt(length);
			in.readFully(req, 4, length - 4);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(body);
			switch (ByteBuffer.wrap(req).getShort(18) & 0xFFFF) {
			case 0x7003: // sign-on exchange attributes: version, level, seed, password level 2 (SHA-1)
				d.writeInt(0);
				cp(d, 0x1101, ByteBuffer.allocate(4).putInt(VRM).array());
				cp(d, 0x1102, new byte[2]);
				cp(d, 0x1103, ByteBuffer.allocate(8).putLong(System.nanoTime()).array());
				// The password level is always 2 here, where a real sign-on server reports the
				// level set by the system value QPWDLVL.
				cp(d, 0x1119, new byte[] { 2 });
				send(out, req, 0xF003, body, 0);
				break;
			case 0x7004: // sign-on info, with the server CCSID
				d.writeInt(0);
				cp(d, 0x1114, ByteBuffer.allocate(4).putInt(37).array());
				send(out, req, 0xF004, body, 0);
				break;
			case 0x7001: // exchange seeds
				d.writeInt(0);
				d.writeLong(System.nanoTime());
				send(out, req, 0xF001, body, 2);
				break;
			case 0x7002: // start server, with the job name number/USER/NAME
				d.writeInt(0);
				String job = String.format("%06d/%s/QZRCSRVS", jobNumber.incrementAndGet(), user(req));
				cp(d, 0x111F, concat(ByteBuffer.allocate(4).putInt(37).array(), job.getBytes(EBCDIC)));
				send(out, req, 0xF002, body, 0);
				break;
			// CCSID 37 and NLV 2924 are fixed here, where a real server reports those configured
			// on its system.
			case 0x1001: // exchange attributes: CCSID 37, NLV 2924, datastream level 0
				d.writeShort(0);
				d.writeInt(37);
				d.write("2924".getBytes(EBCDIC));
				d.writeInt(VRM);
				d.writeShort(0);
				send(out, req, 0x8001, body, 0);
				break;
			case 0x1003:
				call(req, d);
				send(out, req, 0x8003, body, 0);
				break;
			case 0x7006:
				break;
			default: // 0x1004 end job
				return;
			}
		}
	}

	/**
	 * A served program hands back each parameter that has output, as it came in; any other ends in
	 * an escape message.
	 */
	static void call(byte[] req, DataOutputStream d) throws IOException {
		ByteBuffer r = ByteBuffer.wrap(req);
		String program = new String(req, 20, 10, EBCDIC).trim();
		String library = new String(req, 30, 10, EBCDIC).trim();
		if (!programs.contains(library + "/" + program)) {
			byte[] substitution = (pad(program) + pad(library)).getBytes(EBCDIC);
			byte[] text = ("Program " + program + " in library " + library + " not found.").getBytes(EBCDIC);
			d.writeShort(0x0500);
			d.writeShort(1);
			d.writeInt(41 + substitution.length + text.length);
			d.writeShort(0x1102);
			d.write(("CPF9811" + "15").getBytes(EBCDIC));
			d.writeShort(40);
			d.write((pad("QCPFMSG") + pad("QSYS")).getBytes(EBCDIC));
			d.writeShort(substitution.length);
			d.writeShort(text.length);
			d.write(substitution);
			d.write(text);
			return;
		}
		d.writeShort(0);
		d.writeShort(0);
		for (int i = 0, count = r.getShort(41), offset = 43; i < count; i++) {
			int length = r.getInt(offset);
			int max = r.getInt(offset + 6);
			int usage = r.getShort(offset + 10);
			// Trailing zero bytes were trimmed by the client: the zero padding puts them back.
			byte[] data = new byte[max];
			if (usage == 21 || usage == 23) {
				expand(req, offset + 12, offset + length, data);
			} else {
				System.arraycopy(req, offset + 12, data, 0, length - 12);
			}
			if (usage % 10 != 1) {
				d.writeInt(12 + max);
				d.writeShort(0x1103);
				d.writeInt(max);
				d.writeShort(usage % 10);
				d.write(data);
			}
			offset += length;
		}
	}

	/**
	 * Run-length decoding with escape 1B: 1B 1B is one 1B, 1B b1 b2 count(2) repeats the pair.
	 */
	static void expand(byte[] src, int from, int to, byte[] data) {
		for (int i = from, o = 0; i < to;) {
			if (src[i] != 0x1B) {
				data[o++] = src[i++];
			} else if (src[i + 1] == 0x1B) {
				data[o++] = 0x1B;
				i += 2;
			} else {
				for (int n = ByteBuffer.wrap(src, i + 3, 2).getShort() & 0xFFFF; n > 0; n--) {
					data[o++] = src[i + 1];
					data[o++] = src[i + 2];
				}
				i += 5;
			}
		}
	}

	static String user(byte[] req) {
		ByteBuffer r = ByteBuffer.wrap(req);
		for (int offset = 22; offset + 6 <= req.length; offset += r.getInt(offset)) {
			if (r.getShort(offset + 4) == 0x1104) {
				return new String(req, offset + 6, r.getInt(offset) - 6, EBCDIC).trim();
			}
		}
		return "QUSER";
	}

	static void cp(DataOutputStream d, int cp, byte[] data) throws IOException {
		d.writeInt(6 + data.length);
		d.writeShort(cp);
		d.write(data);
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] c = new byte[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		return c;
	}

	static String pad(String name) {
		return String.format("%-10s", name);
	}

	/**
	 * The header echoes the request's server id and correlation.
	 */
	static void send(OutputStream out, byte[] req, int replyId, ByteArrayOutputStream body, int serverAttributes)
			throws IOException {
		ByteBuffer b = ByteBuffer.allocate(20 + body.size());
		b.putInt(20 + body.size()).put((byte) 0).put((byte) serverAttributes).put(req, 6, 2).putInt(0).put(req, 12, 4)
				.putShort((short) 0).putShort((short) replyId).put(body.toByteArray());
		out.write(b.array());
		out.flush();
	}
}
