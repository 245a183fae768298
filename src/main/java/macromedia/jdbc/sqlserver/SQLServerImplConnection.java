/*
 * Opens a TCP socket to serverName and portNumber, wraps it in a TDSChannel that frames packets
 * and parses replies, and puts a TDSRequestWriter over that channel to log in and send RPCs. open
 * must run before execute, getProductVersion or close, since it creates channel, socket and
 * request. execute hands the whole procedure call to the writer. The product version is the string
 * the channel kept from the LOGINACK token.
 */
package macromedia.jdbc.sqlserver;

import java.io.IOException;
import java.net.Socket;
import java.sql.SQLException;

import macromedia.jdbc.sqlserver.tds.TDSChannel;
import macromedia.jdbc.sqlserver.tds.TDSRequestWriter;
import macromedia.jdbc.sqlserverbase.BaseConnectionProperties;
import macromedia.jdbc.sqlserverbase.BaseImplConnection;

/**
 * SQL Server implementation connection: a TDS session on a socket to
 * serverName:portNumber.
 */
public class SQLServerImplConnection extends BaseImplConnection {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	/**
	 * Sent to the server as the application name in LOGIN7.
	 */
	String appName;
	Socket socket;
	TDSChannel channel;
	TDSRequestWriter request;

	public SQLServerImplConnection(String appName) {
		this.appName = appName;
	}

	/**
	 * Lets a registered instance act as a prototype that makes a fresh, unopened one for each
	 * connection.
	 */
	public BaseImplConnection newImplConnection(String appName) {
		return new SQLServerImplConnection(appName);
	}

	public void open(BaseConnectionProperties props) throws SQLException {
		// Created before the socket, so that a connect failure is already reported through
		// channel.failure as SQLState 08S01.
		channel = new TDSChannel(exceptions);
		try {
			// The socket is stored on the channel too, because the channel reads and writes it. A
			// missing or non-numeric portNumber makes parseInt throw NumberFormatException.
			socket = channel.socket = new Socket(props.get("serverName"), Integer.parseInt(props.get("portNumber")));
		} catch (IOException e) {
			throw channel.failure(e);
		}
		request = new TDSRequestWriter(channel);
		request.login(props, appName);
	}

	public int execute(String procedure, Object[] args, boolean[] out) throws SQLException {
		return request.rpc(procedure, args, out);
	}

	public String getProductVersion() {
		return channel.product;
	}

	public void close() throws SQLException {
		try {
			socket.close();
		} catch (IOException e) {
			throw channel.failure(e);
		}
	}

	/** Returns the request writer. */
	public TDSRequestWriter getRequest() {
		return request;
	}

	public TDSChannel getChannel() {
		return channel;
	}

	public Socket getSocket() {
		return socket;
	}
}
