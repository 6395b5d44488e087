/*
 * Adds a way to get a port stub from an endpoint reference such as createResource returns.
 */
package sydavo.metaDataService.stubs.service;

public interface MetaDataServiceAddressing extends sydavo.metaDataService.stubs.service.MetaDataService {	
	public sydavo.metaDataService.stubs.MetaDataPortType getMetaDataPortTypePort(org.apache.axis.message.addressing.EndpointReferenceType epr)
		throws javax.xml.rpc.ServiceException;
}
