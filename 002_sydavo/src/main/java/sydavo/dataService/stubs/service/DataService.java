/*
 * Service contract that hands out DataPortType proxies, either at the stored default address or at
 * a URL the caller gives.
 */
package sydavo.dataService.stubs.service;

import sydavo.dataService.stubs.DataPortType;

public interface DataService extends javax.xml.rpc.Service {
    public java.lang.String getDataPortTypePortAddress();

    public DataPortType getDataPortTypePort() throws javax.xml.rpc.ServiceException;

    public DataPortType getDataPortTypePort(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
