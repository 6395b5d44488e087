/*
 * Client view of the service: the port's configured address and a way to get port stubs, either at
 * that address or at a given URL.
 */
package sydavo.metaDataService.stubs.service;

public interface MetaDataService extends javax.xml.rpc.Service {
    public String getMetaDataPortTypePortAddress();

    public sydavo.metaDataService.stubs.MetaDataPortType getMetaDataPortTypePort() throws javax.xml.rpc.ServiceException;

    public sydavo.metaDataService.stubs.MetaDataPortType getMetaDataPortTypePort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
