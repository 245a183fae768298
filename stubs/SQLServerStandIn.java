/*
 * Stand-in for Microsoft SQL Server with its master..xp_jdbc_*2 extended procedures and its distributed
 * transaction coordinator, which cannot run here. It speaks the driver's TDS subset (PRELOGIN, LOGIN7, RPC,
 * TM_PROPAGATE_XACT) on loopback and keeps the XA branches of all its connections in memory.
 *
 * java stubs/SQLServerStandIn.java PORT USER PASSWORD [7.0] [silent=PROCEDURE]
 * 7.0: report SQL Server 7.0; silent=PROCEDURE: never answer that procedure.
 */
package stubs;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SQLServerStandIn {
	static final int ACTIVE = 0, IDLE = 1, PREPARED = 2;
	static final int TMJOIN = 0x200000, TMRESUME = 0x8000000, TMSTARTRSCAN = 0x1000000, TMONEPHASE = 0x40000000;

	static class Branch {
		byte[] xid, cookie;
		int state;
		String group;
		long deadline;
		boolean enlisted;
	}

	final String user, password, silent;
	final boolean server7;
	final ServerSocket server;
	/** All connections' branches, keyed by their xid bytes. */
	final Map<String, Branch> branches = new HashMap<>();
	long counter;

	public SQLServerStandIn(int port, String user, String password, boolean server7, String silent)
			throws IOException {
		this.user = user;
		this.password = password;
		this.server7 = server7;
		this.silent = silent;
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Socket s = server.accept();
					daemon(() -> serve(s));
				}
			} catch (IOException e) {
			}
		});
	}

	public int port() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws Exception {
		String silent = null;
		for (String a : args)
			if (a.startsWith("silent="))
				silent = a.substring(7);
		new SQLServerStandIn(Integer.parseInt(args[0]), args[1], args[2], Arrays.asList(args).contains("7.0"), silent);
		System.out.println("SQL Server stand-in listening on loopback port " + args[0]);
		Thread.sleep(Long.MAX_VALUE);
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** A reply under construction, little-endian. */
	static class Out extends ByteArrayOutputStream {
		Out n(long v, int bytes) {
			for (int i = 0; i < bytes; i++)
				write((int) (v >> 8 * i));
			return this;
		}

		Out s(String text) {
			writeBytes(text.getBytes(StandardCharsets.UTF_16LE));
			return this;
		}

		Out error(int number, String msg) {
			return n(0xAA, 1).n(14 + 2 * msg.length(), 2).n(number, 4).n(1, 1).n(16, 1).n(msg.length(), 2).s(msg)
					.n(0, 6);
		}

		Out envchange(int type, long descriptor) {
			return n(0xE3, 1).n(11, 2).n(type, 1).n(type == 11 ? 8 : 0, 1).n(descriptor, type == 11 ? 8 : 0)
					.n(type == 11 ? 0 : 8, 1).n(descriptor, type == 11 ? 0 : 8);
		}

		Out done(int token) {
			return n(token, 1).n(0, 12);
		}
	}

	void serve(Socket s) {
		long descriptor = 0;
		Set<String> scanned = new HashSet<>();
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream os = new BufferedOutputStream(s.getOutputStream(), 8192);
			while (true) {
				ByteArrayOutputStream message = new ByteArrayOutputStream();
				byte[] h = new byte[8];
				do {
					in.readFully(h);
					message.writeBytes(in.readNBytes(((h[2] & 0xff) << 8 | h[3] & 0xff) - 8));
				} while ((h[1] & 1) == 0);
				ByteBuffer b = ByteBuffer.wrap(message.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
				Out o = new Out();
				if (h[0] == 18) { // PRELOGIN: encryption not supported
					o.writeBytes(new byte[] { 0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF, 15, 0, 0, 0, 0, 0, 2 });
				} else if (h[0] == 16) { // LOGIN7
					// Only the user and password are checked, and the database named in LOGIN7 is
					// never read, so any databaseName logs in. SQL Server refuses a login to a
					// database that does not exist.
					String name = text(b, 40, false);
					if (!name.equals(user) || !text(b, 44, true).equals(password)) {
						send(os, o.error(18456, "Login failed for user '" + name + "'.").done(0xFD));
						return;
					}
					String prog = "Microsoft SQL Server";
					o.n(0xAD, 1).n(10 + 2 * prog.length(), 2).n(1, 1).n(0x72090002, 4).n(prog.length(), 1).s(prog);
					int build = server7 ? 623 : 2000; // major, minor, then the build big-endian
					// The login reply ends after LOGINACK with no ENVCHANGE for database, language
					// or packet size. SQL Server sends these after a successful login.
					o.n(server7 ? 7 : 15, 1).n(0, 1).n(build >> 8, 1).n(build, 1).done(0xFD);
				} else {
					b.position(b.getInt()); // ALL_HEADERS
					if (h[0] == 14) { // TM_PROPAGATE_XACT
						b.getShort();
						byte[] cookie = new byte[b.getShort()];
						b.get(cookie);
						if (cookie.length == 0) {
							o.envchange(12, descriptor);
							descriptor = 0;
						} else {
							synchronized (branches) {
								byte[] xid = null;
								for (Branch x : branches.values())
									if (Arrays.equals(x.cookie, cookie))
										xid = x.xid;
								Branch br = xid == null ? null : find(xid);
								if (br == null) {
									o.error(8525, "The distributed transaction is not known.");
								} else {
									br.enlisted = true;
									o.envchange(11, descriptor = ++counter);
								}
							}
						}
						o.done(0xFD);
					} else if (rpc(b, o, scanned)) {
						continue;
					}
				}
				send(os, o);
			}
		} catch (IOException e) {
			// the connection ended
		}
	}

	/** Runs one RPC into o; returns true when the procedure is the silent one. */
	boolean rpc(ByteBuffer b, Out o, Set<String> scanned) {
		char[] chars = new char[b.getShort()];
		for (int i = 0; i < chars.length; i++)
			chars[i] = b.getChar();
		String proc = new String(chars).substring(new String(chars).lastIndexOf('.') + 1);
		b.getShort();
		List<Object> args = new ArrayList<>();
		int output = -1;
		while (b.hasRemaining()) {
			int nameLength = b.get();
			b.position(b.position() + 2 * nameLength);
			if ((b.get() & 1) != 0)
				output = args.size();
			int type = b.get() & 0xff;
			if (type == 0x26) {
				b.get();
				args.add(b.get() == 0 ? null : b.getInt());
				continue;
			}
			b.getShort();
			if (type == 0xE7)
				b.position(b.position() + 5);
			int length = b.getShort() & 0xffff;
			byte[] value = length == 0xffff ? null : new byte[length];
			if (value != null)
				b.get(value);
			args.add(value == null || type != 0xE7 ? value : new String(value, StandardCharsets.UTF_16LE));
		}
		if (proc.equals(silent))
			return true;
		Object[] a = args.toArray();
		byte[][] out = new byte[1][];
		int status;
		synchronized (branches) {
			status = call(proc, a, out, scanned);
		}
		if (status == Integer.MIN_VALUE) {
			o.error(2812, "Could not find stored procedure '" + proc + "'.");
		} else {
			o.n(0x79, 1).n(status, 4);
			if (output >= 0) {
				o.n(0xAC, 1).n(output + 1, 2).n(0, 1).n(1, 1).n(0, 6).n(0xA5, 1).n(8000, 2);
				o.n(out[0] == null ? 0xffff : out[0].length, 2).writeBytes(out[0] == null ? new byte[0] : out[0]);
			}
		}
		o.done(0xFE);
		return false;
	}

	/** Carries out a procedure; returns its status, Integer.MIN_VALUE for an unknown one. */
	int call(String proc, Object[] a, byte[][] out, Set<String> scanned) {
		if (proc.equals("xp_jdbc_open2") || proc.equals("xp_jdbc_close2"))
			return 0;
		if (proc.equals("xp_jdbc_recover2")) {
			if (((Integer) a[0] & TMSTARTRSCAN) != 0)
				scanned.clear();
			Out xids = new Out();
			int n = 0;
			for (Branch br : branches.values()) {
				if (br.state == PREPARED && (a[2] == null || a[2].equals(br.group)) && scanned.add(key(br.xid))) {
					xids.writeBytes(br.xid);
					n++;
				}
			}
			out[0] = xids.toByteArray();
			return n;
		}
		if (!proc.matches("xp_jdbc_(start|end|prepare|commit|rollback|forget)2"))
			return Integer.MIN_VALUE;
		byte[] xid = (byte[]) a[0];
		int flags = (Integer) a[1];
		Branch br = find(xid);
		if (proc.equals("xp_jdbc_start2")) {
			if ((flags & (TMJOIN | TMRESUME)) == 0) {
				if (br != null)
					return -8; // XAER_DUPID
				br = new Branch();
				br.xid = xid;
				br.group = (String) a[4];
				br.deadline = (Integer) a[3] == 0 ? 0 : System.currentTimeMillis() + 1000L * (Integer) a[3];
				br.cookie = ("cookie" + ++counter).getBytes(StandardCharsets.US_ASCII);
				branches.put(key(xid), br);
			} else if (br == null) {
				return -4; // XAER_NOTA
			}
			br.state = ACTIVE;
			out[0] = br.cookie;
			return 0;
		}
		if (br == null)
			return -4; // XAER_NOTA
		switch (proc) {
		case "xp_jdbc_end2":
			if (br.state != ACTIVE)
				return -6; // XAER_PROTO
			br.state = IDLE;
			return 0;
		case "xp_jdbc_prepare2":
			if (br.state != IDLE)
				return -6;
			if (!br.enlisted) {
				branches.remove(key(xid));
				return 3; // XA_RDONLY
			}
			br.state = PREPARED;
			return 0;
		case "xp_jdbc_commit2":
			if (br.state != ((flags & TMONEPHASE) != 0 ? IDLE : PREPARED))
				return -6;
		}
		branches.remove(key(xid));
		return 0;
	}

	/** The branch of xid, unless it is unknown or was rolled back at its timeout. */
	Branch find(byte[] xid) {
		Branch br = branches.get(key(xid));
		if (br != null && br.deadline != 0 && br.state != PREPARED && br.deadline < System.currentTimeMillis()) {
			branches.remove(key(xid));
			return null;
		}
		return br;
	}

	static String key(byte[] xid) {
		return new String(xid, StandardCharsets.ISO_8859_1);
	}

	/** A LOGIN7 string from its offset and length at position at. */
	static String text(ByteBuffer b, int at, boolean password) {
		byte[] t = new byte[2 * b.getShort(at + 2)];
		for (int i = 0; i < t.length; i++) {
			int c = b.get(b.getShort(at) + i) & 0xff;
			if (password)
				c = ((c ^ 0xA5) << 4 | (c ^ 0xA5) >> 4) & 0xff;
			t[i] = (byte) c;
		}
		return new String(t, StandardCharsets.UTF_16LE);
	}

	/** Sends a reply, in packets of at most 4096 bytes. */
	static void send(OutputStream os, Out o) throws IOException {
		byte[] data = o.toByteArray();
		int sent = 0;
		do {
			// Replies are always cut into packets of at most 4096 bytes, whatever packet size
			// LOGIN7 asked for. SQL Server uses the negotiated size.
			int n = Math.min(data.length - sent, 4088);
			// The SPID in every header is zero, whereas SQL Server puts the session's own SPID
			// there.
			os.write(new byte[] { 4, (byte) (sent + n == data.length ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8),
					0, 0, 1, 0 });
			os.write(data, sent, n);
			sent += n;
		} while (sent < data.length);
		os.flush();
	}
}
