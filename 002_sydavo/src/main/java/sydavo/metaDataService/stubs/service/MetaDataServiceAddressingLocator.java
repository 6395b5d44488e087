/*
 * Builds a port stub from an endpoint reference. The reference's address becomes the stub's URL.
 * Its reference properties are set as shared addressing headers on the stub, so calls made through
 * it carry them.
 */
package sydavo.metaDataService.stubs.service;

public class MetaDataServiceAddressingLocator extends sydavo.metaDataService.stubs.service.MetaDataServiceLocator implements sydavo.metaDataService.stubs.service.MetaDataServiceAddressing {

	public sydavo.metaDataService.stubs.MetaDataPortType getMetaDataPortTypePort(org.apache.axis.message.addressing.EndpointReferenceType epr)
		throws javax.xml.rpc.ServiceException {

		org.apache.axis.message.addressing.AttributedURI uri = epr.getAddress();
		// A reference without an address is rejected before any URL parsing; a malformed address
		// is wrapped in ServiceException.
		if (uri == null) {
			throw new javax.xml.rpc.ServiceException("No address in EndpointReference");
		}

		java.net.URL endpoint = null;
		try {
			endpoint = new java.net.URL(uri.toString());
		} catch (java.net.MalformedURLException e) {
			throw new javax.xml.rpc.ServiceException(e);
		}
		
		sydavo.metaDataService.stubs.MetaDataPortType _stub = getMetaDataPortTypePort(endpoint);
		// A null stub means the parent locator hit an AxisFault while building it; null is then
		// returned without headers.
		if (_stub != null) {
			org.apache.axis.message.addressing.AddressingHeaders headers = new org.apache.axis.message.addressing.AddressingHeaders();
			headers.setTo(uri);
			headers.setReferenceProperties(epr.getProperties());
			((javax.xml.rpc.Stub)_stub)._setProperty("org.apache.axis.message.addressing.SHARED_HEADERS", headers);
		}
		return _stub;
	}
}
