package hmi.network.sql_lite;

import hmi.dom.base.XmlDocHelper;
import hmi.network.base.callback.AsyncCallback;
import hmi.network.mib.Mib;
import hmi.network.mib.MibUtils;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibTable;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import jsinterop.annotations.JsIgnore;
import jsinterop.annotations.JsType;

/**
 * The JDBC-like connection of the SQL dialect: it joins a data provider with
 * the MIB the statements are resolved against and creates the statements.
 */
@JsType(namespace = "sql", name = "Connection")
public class MibConnection {

    private final SQLDataProvider provider;
    private final Mib mib;
    private final MibUtils.DataResource mibDataResource;
    private final SQLTransformer sqlProcessor;

    /**
     * @param provider the provider executing the statements
     * @param mib the MIB the statements are resolved against
     * @param mibDataResource loads the MIBs a statement needs; may be null if the MIB holds them all
     */
    @JsIgnore
    public MibConnection(SQLDataProvider provider, Mib mib, MibUtils.DataResource mibDataResource) {
        this.provider = provider;
        this.mib = mib;
        this.mibDataResource = mibDataResource;
        provider.setMib(mib);
        provider.setMibDataResource(mibDataResource);
        sqlProcessor = new SQLTransformer(mib);
    }

    /**
     * Creates a connection to tables held in memory.
     */
    @JsIgnore
    public static MibConnection createTableConnection(Mib mib, MibUtils.DataResource mibDataResource, List<MibTable> tables) {
        return new MibConnection(new SQLTableDataProvider(tables), mib, mibDataResource);
    }

    /**
     * Creates a connection to an SNMP agent.
     *
     * @param channel the channel to the agent, e.g. a CommandRequesterChannel
     * @param propInfo the SNMP properties, see {@link hmi.network.table.snmp.SnmpDataProvider}
     */
    @JsIgnore
    public static MibConnection createSnmpConnection(ClientChannel channel, Map propInfo, Mib mib, MibUtils.DataResource mibDataResource) throws IOException {
        return new MibConnection(new SQLSnmpDataProvider(channel, propInfo), mib, mibDataResource);
    }

    /**
     * Creates a connection to a MOPS server.
     *
     * @param channel the channel to the server, e.g. an HttpClientChannel with a MopsClientAuthenticator
     * @param docHelper builds, validates and parses the MOPS xml
     */
    @JsIgnore
    public static MibConnection createMopsConnection(ClientChannel channel, XmlDocHelper docHelper, Mib mib, MibUtils.DataResource mibDataResource) {
        return new MibConnection(new SQLMopsDataProvider(channel, docHelper), mib, mibDataResource);
    }

    public MibStatement createStatement() {
        return new MibStatement(provider, mib, mibDataResource, sqlProcessor);
    }

    public Mib getMib() {
        return mib;
    }

    @JsIgnore
    public MibUtils.DataResource getMibDataResource() {
        return mibDataResource;
    }

    @JsIgnore
    public SQLTransformer getSQLProcessor() {
        return sqlProcessor;
    }

    /**
     * Closes the data provider, e.g. its channel.
     */
    public void close(AsyncCallback callback) {
        provider.close(callback);
    }
}
