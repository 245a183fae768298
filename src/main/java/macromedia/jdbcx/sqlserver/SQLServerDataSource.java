/*
 * Loading this class registers SQLServerImplConnection as the prototype for every connection.
 * BaseDataSource.getConnectionProperties reads all fields by reflection and passes each non-null
 * one under its field name, so a field's name is its property key. Boxed primitives are never
 * null, so every int and boolean field is always passed, as "0" or "false" when unset. String
 * fields pass only when set. The XA resource is made per user's connection.
 */
package macromedia.jdbcx.sqlserver;

import macromedia.jdbc.sqlserver.SQLServerImplConnection;
import macromedia.jdbc.sqlserverbase.BaseConnection;
import macromedia.jdbc.sqlserverbase.BaseConnectionFactory;
import macromedia.jdbcx.sqlserverbase.BaseDataSource;
import macromedia.jdbcx.sqlserverbase.BaseImplXAResource;

/**
 * SQL Server DataSource: the SQL Server properties, which
 * SQLServerDataSourceFactory loads from a JNDI reference.
 */
public class SQLServerDataSource extends BaseDataSource {
	/** Version information */
	private static String footprint = "$Revision: #1 $";

	static {
		// SQL Server's implementation connection serves every connection.
		BaseConnectionFactory.implConnection = new SQLServerImplConnection(null);
	}

	boolean alwaysReportTriggerResults;
	boolean enableCancelTimeout;
	boolean snapshotSerializable;
	boolean useServerSideUpdatableCursors;
	boolean validateServerCertificate;
	boolean suppressConnectionWarnings;
	int hostProcess;
	int packetSize;
	int longDataCacheSize;
	int defaultScale;
	int bulkLoadOptions;
	String authenticationMethod;
	String codePageOverride;
	String netAddress;
	String programName;
	String dateTimeInputParameterType;
	String dateTimeOutputParameterType;
	String selectMethod;
	String stringInputParameterType;
	String stringOutputParameterType;
	String transactionMode;
	String describeInputParameters;
	String describeOutputParameters;
	/**
	 * Passed to the server as the host name in LOGIN7.
	 */
	String WSID;
	String XATransactionGroup;
	String encryptionMethod;
	String trustStore;
	String trustStorePassword;
	String hostNameInCertificate;
	String XMLDescribeType;
	String fetchTSWTZasTimestamp;
	String fetchTWFSasTime;
	String truncateFractionalSeconds;
	String domain;
	String applicationIntent;

	protected BaseImplXAResource createImplXAResource(BaseConnection conn) {
		// Called once per XA connection, so each user's connection gets its own resource.
		return new SQLServerImplXAResource(this, conn);
	}
}
