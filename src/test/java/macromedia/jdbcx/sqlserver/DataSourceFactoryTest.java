/*
 * Checks that resolving a JNDI Reference through NamingManager yields an SQLServerDataSource whose
 * connection properties hold each Reference entry as text. reference builds a Reference that names
 * SQLServerDataSourceFactory as its factory, taking keys and values alternately. load resolves
 * that Reference and reads back the BaseConnectionProperties. XAResourceTest reuses reference for
 * its own connections.
 */
package macromedia.jdbcx.sqlserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.naming.spi.NamingManager;

import org.junit.Test;

import macromedia.jdbc.sqlserverbase.BaseConnectionProperties;

public class DataSourceFactoryTest {
	/**
	 * Property names grouped by the kind of value they are fed. The first test gives each group a
	 * value of that kind and expects the same text back from props.get, so a boolean reads back as
	 * "true" and an int as "7".
	 */
	static final String[] BOOLEANS = { "alwaysReportTriggerResults", "enableCancelTimeout", "snapshotSerializable",
			"useServerSideUpdatableCursors", "validateServerCertificate", "suppressConnectionWarnings" };
	static final String[] INTS = { "loginTimeout", "hostProcess", "packetSize", "longDataCacheSize", "defaultScale",
			"bulkLoadOptions" };
	static final String[] STRINGS = { "serverName", "portNumber", "databaseName", "user", "password",
			"authenticationMethod", "codePageOverride", "netAddress", "programName", "dateTimeInputParameterType",
			"dateTimeOutputParameterType", "selectMethod", "stringInputParameterType", "stringOutputParameterType",
			"transactionMode", "describeInputParameters", "describeOutputParameters", "WSID", "XATransactionGroup",
			"encryptionMethod", "trustStore", "trustStorePassword", "hostNameInCertificate", "XMLDescribeType",
			"FetchTSWTZasTimestamp", "FetchTWFSasTime", "TruncateFractionalSeconds", "domain", "applicationIntent" };

	/**
	 * An odd-length argument list throws ArrayIndexOutOfBoundsException at its last key. A null
	 * value is still added, as a StringRefAddr with null content, which absentKeysAndNullContent
	 * relies on.
	 */
	static Reference reference(String... keysAndValues) {
		Reference ref = new Reference(SQLServerDataSource.class.getName(), SQLServerDataSourceFactory.class.getName(),
				null);
		for (int i = 0; i < keysAndValues.length; i += 2)
			ref.add(new StringRefAddr(keysAndValues[i], keysAndValues[i + 1]));
		return ref;
	}

	static BaseConnectionProperties load(Reference ref) throws Exception {
		// NamingManager picks the factory from the class name stored in the Reference. If that
		// factory returns anything other than an SQLServerDataSource, the cast throws
		// ClassCastException.
		return ((SQLServerDataSource) NamingManager.getObjectInstance(ref, null, null, null)).getConnectionProperties();
	}

	@Test
	public void referenceGivesDataSourceWithEveryProperty() throws Exception {
		// Starts from an empty Reference and adds every listed key. A key the factory does not
		// read then fails its own assertEquals, which names the key through the message argument.
		Reference ref = reference();
		for (String key : BOOLEANS)
			ref.add(new StringRefAddr(key, "true"));
		for (String key : INTS)
			ref.add(new StringRefAddr(key, "7"));
		for (String key : STRINGS)
			ref.add(new StringRefAddr(key, key + "-value"));
		BaseConnectionProperties props = load(ref);
		for (String key : BOOLEANS)
			assertEquals(key, "true", props.get(key));
		for (String key : INTS)
			assertEquals(key, "7", props.get(key));
		for (String key : STRINGS)
			assertEquals(key, key + "-value", props.get(key));
	}

	@Test
	public void absentKeysAndNullContent() throws Exception {
		// Absent keys are skipped and the later ones still read; null content clears a
		// String and makes a flag false; a flag is true for "true" in any case.
		BaseConnectionProperties props = load(reference("serverName", "db", "authenticationMethod", null, "enableCancelTimeout", "TRUE",
				"alwaysReportTriggerResults", null, "applicationIntent", "ReadOnly"));
		assertEquals("db", props.get("serverName"));
		assertNull(props.get("authenticationMethod"));
		assertNull(props.get("user"));
		assertEquals("true", props.get("enableCancelTimeout"));
		assertEquals("false", props.get("alwaysReportTriggerResults"));
		assertEquals("ReadOnly", props.get("applicationIntent"));
		// an int key with null content is not caught
		assertThrows(NumberFormatException.class, () -> load(reference("packetSize", null)));
	}
}
