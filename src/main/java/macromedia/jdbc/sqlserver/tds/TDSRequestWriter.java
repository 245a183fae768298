/*
 * Builds request bodies and passes them to the shared TDSChannel, then reads that request's full
 * reply through the same channel. login must come first, as it runs PRELOGIN and LOGIN7. rpc and
 * enlist begin with ALL_HEADERS holding the channel's current transaction descriptor, so they run
 * in whatever transaction the last ENVCHANGE reported. unenlist is enlist with an empty cookie.
 */
package macromedia.jdbc.sqlserver.tds;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;

import macromedia.jdbc.sqlserverbase.BaseConnectionProperties;

/**
 * The requests of a connection: PRELOGIN, LOGIN7, RPC and transaction
 * manager requests, in TDS 7.2.
 */
public class TDSRequestWriter extends TDSRequest {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	public TDSChannel channel;

	public TDSRequestWriter(TDSChannel channel) {
		this.channel = channel;
	}

	/** Sends PRELOGIN, then LOGIN7; fails with the server's message. */
	public void login(BaseConnectionProperties props, String appName) throws SQLException {
		// VERSION at 11, ENCRYPTION at 17: not supported
		channel.send(18, new byte[] { 0, 0, 11, 0, 6, 1, 0, 17, 0, 1, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 2 });
		// The PRELOGIN reply is read and ignored.
		channel.receive();

		// The order is fixed by LOGIN7's offset table: host, user, password, application, server,
		// unused, library, language, database. A null value goes as an empty string.
		String[] values = { props.get("WSID"), props.get("user"), props.get("password"), appName, props.get("serverName"),
				"", "JDBC", "", props.get("databaseName") };
		byte[][] strings = new byte[values.length][];
		// 94 is the fixed part: nine ints (36), nine offset/length pairs (36), ClientID (6), three
		// more pairs (12) and one int (4).
		int length = 94;
		for (int i = 0; i < values.length; i++) {
			strings[i] = (values[i] == null ? "" : values[i]).getBytes(StandardCharsets.UTF_16LE);
			length += strings[i].length;
		}
		ByteBuffer b = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		// Total length, TDS version 7.2, packet size 4096, then six zero ints: client version,
		// process id, connection id, option flags, time zone, LCID.
		b.putInt(length).putInt(0x72090002).putInt(4096).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
		// Offsets count from the start of the LOGIN7 body. Example: WSID "AB" takes 4 bytes, so
		// user starts at 98.
		int offset = 94;
		for (byte[] s : strings) {
			// Lengths are in characters, so half the byte count.
			b.putShort((short) offset).putShort((short) (s.length / 2));
			offset += s.length;
		}
		// ClientID, then SSPI, attach-file and change-password with length 0 at the end offset,
		// then a 4-byte SSPI long length.
		b.put(new byte[6]).putShort((short) offset).putShort((short) 0).putShort((short) offset).putShort((short) 0)
				.putShort((short) offset).putShort((short) 0).putInt(0);
		// Strings are written in the same order their offsets were computed.
		for (int i = 0; i < strings.length; i++) {
			for (byte c : strings[i]) {
				// the password's bytes have their nibbles swapped, then XOR 0xA5
				b.put(i == 2 ? (byte) (((c & 0x0f) << 4 | (c & 0xf0) >> 4) ^ 0xA5) : c);
			}
		}
		channel.send(16, b.array());
		// A failed login is thrown here as the server's ERROR; a LOGINACK sets channel.product.
		channel.read(null, null);
	}

	/**
	 * Runs a procedure as one RPC: Integer arguments go as INTN, byte[] as
	 * BIGVARBINARY, others as NVARCHAR; output ones as a null BIGVARBINARY.
	 */
	public int rpc(String procedure, Object[] args, boolean[] out) throws SQLException {
		// Room for ALL_HEADERS, name length and flags, and per argument up to 8000 value bytes
		// plus their type and length framing.
		ByteBuffer b = headers(32 + 2 * procedure.length() + 8016 * args.length);
		// Name length in characters, the UTF-16 name, then option flags 0.
		b.putShort((short) procedure.length()).put(procedure.getBytes(StandardCharsets.UTF_16LE)).putShort((short) 0);
		for (int i = 0; i < args.length; i++) {
			// Output parameters are sent as null, whatever args holds.
			Object v = out[i] ? null : args[i];
			// Empty parameter name (positional), then status 1 for an output parameter.
			b.put((byte) 0).put((byte) (out[i] ? 1 : 0));
			if (v instanceof Integer) {
				// INTN with maximum and actual length 4. Example: setInt(5) sends 26 04 04 05 00
				// 00 00.
				b.put((byte) 0x26).put((byte) 4).put((byte) 4).putInt((Integer) v);
				continue;
			}
			byte[] bytes = v instanceof String ? ((String) v).getBytes(StandardCharsets.UTF_16LE) : (byte[]) v;
			// A null input argument is neither byte[] nor output, so it goes as a null NVARCHAR
			// with the 5-byte collation.
			if (v instanceof byte[] || out[i])
				b.put((byte) 0xA5).putShort((short) 8000);
			else
				b.put((byte) 0xE7).putShort((short) 8000).put(new byte[] { 9, 4, (byte) 0xD0, 0, 0x34 });
			// Length 0xFFFF marks null.
			if (bytes == null)
				b.putShort((short) -1);
			else
				b.putShort((short) bytes.length).put(bytes);
		}
		// Only the bytes written so far are sent.
		channel.send(3, Arrays.copyOf(b.array(), b.position()));
		return channel.read(args, out);
	}

	/** TM_PROPAGATE_XACT with the cookie. */
	public void enlist(byte[] cookie) throws SQLException {
		// Type 14 is a transaction manager request; request type 1 with a 2-byte cookie length. 26
		// = 22 header bytes + 2 + 2.
		channel.send(14, headers(26 + cookie.length).putShort((short) 1).putShort((short) cookie.length).put(cookie)
				.array());
		channel.read(null, null);
	}

	/** TM_PROPAGATE_XACT with an empty cookie. */
	public void unenlist() throws SQLException {
		enlist(new byte[0]);
	}

	/** A buffer that starts with ALL_HEADERS. */
	ByteBuffer headers(int size) {
		// ALL_HEADERS: total length 22, header length 18, header type 2 (transaction descriptor),
		// the descriptor, outstanding request count 1.
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).putInt(22).putInt(18).putShort((short) 2)
				.putLong(channel.descriptor).putInt(1);
	}
}
