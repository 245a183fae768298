/*
 * Frames outgoing TDS messages into packets on the socket, reassembles incoming messages, and
 * parses reply tokens. The field descriptor is shared with TDSRequestWriter: ENVCHANGE tokens
 * update it, and headers() writes it into the ALL_HEADERS of the next request, so later requests
 * run in the transaction the server last reported. read returns RETURNSTATUS, writes each
 * RETURNVALUE into an output slot, and records LOGINACK's product string. It throws the first
 * ERROR only after the whole reply is consumed. I/O failures become SQLState 08S01.
 */
package macromedia.jdbc.sqlserver.tds;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import macromedia.jdbc.sqlserverbase.BaseExceptions;

/**
 * The TDS packets on a socket, and the reply tokens that the driver reads.
 */
public class TDSChannel {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	/**
	 * Set by SQLServerImplConnection.open; send and receive need it.
	 */
	public Socket socket;

	/** Transaction descriptor from the last ENVCHANGE. */
	public long transactionDescriptor;

	/** Program name and version from LOGINACK. */
	public String product;

	/** Descriptor that the ALL_HEADERS of the next request carries. */
	long descriptor;

	BaseExceptions exceptions;

	public TDSChannel(BaseExceptions exceptions) {
		this.exceptions = exceptions;
	}

	public void setDescriptor(long descriptor) {
		this.descriptor = descriptor;
	}

	public SQLException failure(IOException e) {
		// Message 6001 carries the IOException's text; SQLState 08S01 marks a lost link.
		return new SQLException(exceptions.getMessages().getMessage(6001, new String[] { e.toString() }, false), "08S01", e);
	}

	/** Sends a message of the given type, in packets of at most 4096 bytes. */
	void send(int type, byte[] data) throws SQLException {
		try {
			// buffered, so that a header and its data leave in one segment
			OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 8192);
			int sent = 0;
			do {
				// 4088 is 4096 less the 8-byte header. Example: 5000 bytes go as 4088 bytes with
				// status 0, then 912 bytes with status 1. Empty data still sends one header-only
				// packet marked last.
				int n = Math.min(data.length - sent, 4088);
				int last = sent + n == data.length ? 1 : 0;
				// Header: type, status (1 on the last packet), big-endian length including the
				// header, SPID 0, packet id 1, window 0.
				out.write(new byte[] { (byte) type, (byte) last, (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, 1, 0 });
				out.write(data, sent, n);
				sent += n;
			} while (sent < data.length);
			out.flush();
		} catch (IOException e) {
			throw failure(e);
		}
	}

	/** Reads a message, up to the packet marked last. */
	ByteBuffer receive() throws SQLException {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] header = new byte[8];
			do {
				in.readFully(header);
				// The header length is big-endian and includes the 8 header bytes.
				byte[] body = new byte[((header[2] & 0xff) << 8 | header[3] & 0xff) - 8];
				in.readFully(body);
				data.write(body);
			} while ((header[1] & 1) == 0);
			// Token data in TDS is little-endian.
			return ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
		} catch (SocketTimeoutException e) {
			// Caught before IOException, because SocketTimeoutException is a subclass of it; a
			// timeout becomes message 6085.
			throw exceptions.getException(6085);
		} catch (IOException e) {
			throw failure(e);
		}
	}

	/**
	 * Reads a reply. Each RETURNVALUE goes to the next output slot of args, in
	 * order; returns the return status. An ERROR is thrown once the reply ends.
	 */
	int read(Object[] args, boolean[] out) throws SQLException {
		ByteBuffer b = receive();
		// Only the first ERROR is kept; later ones are skipped by the error == null test.
		SQLException error = null;
		int status = 0;
		int next = 0;
		while (b.hasRemaining()) {
			int token = b.get() & 0xff;
			if (token == 0x79) { // RETURNSTATUS
				status = b.getInt();
			} else if (token >= 0xFD) { // DONE, DONEPROC, DONEINPROC
				// A DONE token has a fixed 12 bytes: status 2, current command 2, row count 8.
				b.position(b.position() + 12);
			} else if (token == 0xAC) { // RETURNVALUE
				// Skips ordinal (2), name length (1), the UTF-16 name, status (1), user type (4)
				// and flags (2), landing on TYPE_INFO. Example: name "@x" skips 3 + 4 + 7 = 14
				// bytes.
				int nameLength = b.get(b.position() + 2) & 0xff;
				b.position(b.position() + 3 + 2 * nameLength + 7);
				// Skips input slots. Values are assigned in reply order to the output slots in
				// argument order.
				while (!out[next])
					next++;
				args[next++] = value(b);
			} else {
				// The remaining tokens carry a 2-byte length. end is fixed first, so position(end)
				// skips whatever part of the token was not parsed.
				int end = (b.getShort() & 0xffff) + b.position();
				if (token == 0xE3) { // ENVCHANGE
					int type = b.get();
					// ENVCHANGE types 8 (begin transaction) and 11 (enlist DTC transaction) carry
					// a new-value length byte and an 8-byte descriptor. Types 9, 10, 12 and 17
					// (commit, rollback, defect, transaction ended) clear it.
					if (type == 8 || type == 11) {
						b.get();
						transactionDescriptor = descriptor = b.getLong();
					} else if (type == 9 || type == 10 || type == 12 || type == 17) {
						transactionDescriptor = descriptor = 0;
					}
				} else if (token == 0xAA && error == null) { // ERROR
					// ERROR: number (4 bytes), state and class (the getShort), then the message
					// length in characters. The number becomes the vendor code.
					int number = b.getInt();
					b.getShort();
					error = new SQLException(string(b, b.getShort()), null, number);
				} else if (token == 0xAD) { // LOGINACK
					// Skips interface (1) and TDS version (4). Example: major 7, minor 0 and build
					// bytes 0x02 0x6F give "7.00.623".
					b.position(b.position() + 5);
					product = string(b, b.get() & 0xff) + "  " + b.get() + "." + String.format("%02d", b.get()) + "."
							+ ((b.get() & 0xff) << 8 | b.get() & 0xff);
				}
				b.position(end);
			}
		}
		// Thrown only here, so the reply is read to its end and the socket stays aligned for the
		// next request.
		if (error != null)
			throw error;
		return status;
	}

	/** Reads a TYPE_INFO and value of BIGVARBINARY, the type of the output parameters. */
	static Object value(ByteBuffer b) {
		// Skips the type byte and the 2-byte maximum length; the actual length 0xFFFF marks a null
		// value.
		b.get();
		b.getShort();
		int length = b.getShort() & 0xffff;
		if (length == 0xffff)
			return null;
		byte[] bytes = new byte[length];
		b.get(bytes);
		return bytes;
	}

	static String string(ByteBuffer b, int chars) {
		// chars is masked to 16 bits, since an ERROR's length read by getShort can be negative.
		byte[] bytes = new byte[2 * (chars & 0xffff)];
		b.get(bytes);
		return new String(bytes, StandardCharsets.UTF_16LE);
	}
}
