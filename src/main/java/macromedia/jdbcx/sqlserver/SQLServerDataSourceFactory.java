package macromedia.jdbcx.sqlserver;

import javax.naming.Reference;

import macromedia.jdbcx.sqlserverbase.BaseDataSource;
import macromedia.jdbcx.sqlserverbase.BaseDataSourceFactory;

/**
 *
 * <P>
 * Factory of the DataSource object. The factory is invoked by the JNDI
 * framework to build a DataSource object using a Reference object retrieved
 * from a JNDI provider (LDAP, DNS, NDS, etc). This Factory object can be
 * configured from GUI tools which store key/value pairs in Reference objects.
 * Each key matches a 'setXYZ()' method of the javax.sql.DataSource object. The
 * factory uses these key/value pairs to instantiate and initialize the
 * DataSource object. The DataSource reference object can be exported to
 * multiple JNDI providers.
 * </P>
 */

public final class SQLServerDataSourceFactory extends BaseDataSourceFactory {
	/** Version information */
	private static String footprint = "$Revision: #2 $";

	/**
	 * Sets the SQL Server specific properties of the DataSource from the
	 * reference. Properties missing from the reference are left unchanged.
	 *
	 * @param jndiRef
	 *            A value specifying the JNDI reference to load properties from.
	 * @param ds
	 *            A value specifying the datasource to use when loading properties.
	 */
	protected void implLoadProperties(Reference jndiRef, BaseDataSource ds) {
		// The caller must pass a SQLServerDataSource; any other BaseDataSource fails here with a
		// ClassCastException before any property is read.
		SQLServerDataSource sqlServerDS = (SQLServerDataSource) ds;
		try {
			// Reference.get returns null when the key is absent, so getContent() throws
			// NullPointerException and the field keeps its current value. A key that is present
			// with null content is different: new Boolean(null) yields false, and each flag in
			// this method is true only for the text "true" in any case.
			sqlServerDS.alwaysReportTriggerResults = new Boolean((String) jndiRef.get("alwaysReportTriggerResults").getContent());
		} catch (NullPointerException nullExcep) {
		}

		// authentication method could be null
		try {
			// For the String properties, a key that is present with null content sets the field to
			// null rather than leaving it unchanged.
			sqlServerDS.authenticationMethod = (String) jndiRef.get("authenticationMethod").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// code page override could be null
		try {
			sqlServerDS.codePageOverride = (String) jndiRef.get("codePageOverride").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// cancel timeout could be null
		try {
			sqlServerDS.enableCancelTimeout = new Boolean((String) jndiRef.get("enableCancelTimeout").getContent());
		} catch (NullPointerException nullExcep) {
		}

		// host process could be null
		try {
			// Integer.parseInt throws NumberFormatException, not NullPointerException, for null or
			// non-numeric content, so that exception is not caught here and leaves this method
			// with the remaining properties unread. The same holds for packetSize,
			// longDataCacheSize, defaultScale and bulkLoadOptions.
			sqlServerDS.hostProcess = Integer.parseInt((String) jndiRef.get("hostProcess").getContent());
		} catch (NullPointerException nullExcep) {
		}

		// net address could be null
		try {
			sqlServerDS.netAddress = (String) jndiRef.get("netAddress").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// packet size could be null
		try {
			sqlServerDS.packetSize = Integer.parseInt((String) jndiRef.get("packetSize").getContent());
		} catch (NullPointerException nullExcep) {
		}

		// program name could be null
		try {
			sqlServerDS.programName = (String) jndiRef.get("programName").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// datetime parameter type could be null
		try {
			sqlServerDS.dateTimeInputParameterType = (String) jndiRef.get("dateTimeInputParameterType").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// datetime parameter type could be null
		try {
			sqlServerDS.dateTimeOutputParameterType = (String) jndiRef.get("dateTimeOutputParameterType").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// select method could be null
		try {
			sqlServerDS.selectMethod = (String) jndiRef.get("selectMethod").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// string parameter type could be null
		try {
			sqlServerDS.stringInputParameterType = (String) jndiRef.get("stringInputParameterType").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// string parameter type could be null
		try {
			sqlServerDS.stringOutputParameterType = (String) jndiRef.get("stringOutputParameterType").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// snapshot serializable could be null
		try {
			sqlServerDS.snapshotSerializable = new Boolean((String) jndiRef.get("snapshotSerializable").getContent());
		} catch (NullPointerException nullExcep) {
		}

		// transaction mode could be null
		try {
			sqlServerDS.transactionMode = (String) jndiRef.get("transactionMode").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// describe input parameters could be null
		try {
			sqlServerDS.describeInputParameters = (String) jndiRef.get("describeInputParameters").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// describe output parameters could be null
		try {
			sqlServerDS.describeOutputParameters = (String) jndiRef.get("describeOutputParameters").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// use updatable cursors could be null
		try {
			sqlServerDS.useServerSideUpdatableCursors = new Boolean(
					(String) jndiRef.get("useServerSideUpdatableCursors").getContent());
		} catch (NullPointerException nullExcep) {
		}

		// workstation ID could be null
		try {
			// The key is looked up as the upper-case "WSID", the same as the field name.
			sqlServerDS.WSID = (String) jndiRef.get("WSID").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// XA Transaction group could be null
		try {
			sqlServerDS.XATransactionGroup = (String) jndiRef.get("XATransactionGroup").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// encryption method could be null
		try {
			sqlServerDS.encryptionMethod = (String) jndiRef.get("encryptionMethod").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// trust store could be null
		try {
			sqlServerDS.trustStore = (String) jndiRef.get("trustStore").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// trust store password could be null
		try {
			sqlServerDS.trustStorePassword = (String) jndiRef.get("trustStorePassword").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// validate server certificate could be null
		try {
			sqlServerDS.validateServerCertificate = new Boolean(
					(String) jndiRef.get("validateServerCertificate").getContent());
		} catch (NullPointerException nullExcep) {
		}

		// host name in certificate could be null
		try {
			sqlServerDS.hostNameInCertificate = (String) jndiRef.get("hostNameInCertificate").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// XML Describe Type could be null
		try {
			sqlServerDS.XMLDescribeType = (String) jndiRef.get("XMLDescribeType").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// long data cache size could be null
		try {
			sqlServerDS.longDataCacheSize = Integer.parseInt((String) jndiRef.get("longDataCacheSize").getContent());
		} catch (NullPointerException nullExcep) {
		}

		// default scale could be null
		try {
			sqlServerDS.defaultScale = Integer.parseInt((String) jndiRef.get("defaultScale").getContent());
		} catch (NullPointerException nullExcep) {
		}

		// FetchTSWTZasTimestamp could be null
		try {
			// Keys are matched with their exact spelling and case, so this property must be stored
			// under "FetchTSWTZasTimestamp" with a capital F, unlike the field.
			sqlServerDS.fetchTSWTZasTimestamp = (String) jndiRef.get("FetchTSWTZasTimestamp").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// FetchTWFSasTime could be null
		try {
			sqlServerDS.fetchTWFSasTime = (String) jndiRef.get("FetchTWFSasTime").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// truncate fractional seconds could be null
		try {
			// Likewise, this key starts with an upper-case T although the field does not.
			sqlServerDS.truncateFractionalSeconds = (String) jndiRef.get("TruncateFractionalSeconds").getContent();
		} catch (NullPointerException nullExcep) {
		}

		// bulkLoadOptions could be null
		try {
			sqlServerDS.bulkLoadOptions = Integer.parseInt((String) jndiRef.get("bulkLoadOptions").getContent());
		} catch (NullPointerException nullExcep) {
		}

		// suppress connection warnings could be null
		try {
			sqlServerDS.suppressConnectionWarnings = new Boolean(
					(String) jndiRef.get("suppressConnectionWarnings").getContent());
		} catch (NullPointerException nullExcep) {
		}
		
		//domain
		try {
		    sqlServerDS.domain = (String) jndiRef.get("domain").getContent();
		} catch (NullPointerException nullExcep) {
		}
		//applicationIntent
		try {
            sqlServerDS.applicationIntent = (String) jndiRef.get("applicationIntent").getContent();
		} catch (NullPointerException nullExcep) {
		}
	}
}
