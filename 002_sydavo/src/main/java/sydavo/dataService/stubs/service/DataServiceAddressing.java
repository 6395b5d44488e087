/*
 * Adds a way to get a DataPortType proxy from a WS-Addressing endpoint reference.
 */
package sydavo.dataService.stubs.service;

import sydavo.dataService.stubs.DataPortType;

public interface DataServiceAddressing extends DataService {

    public DataPortType getDataPortTypePort(org.apache.axis.message.addressing.EndpointReferenceType epr) throws javax.xml.rpc.ServiceException ;
}
