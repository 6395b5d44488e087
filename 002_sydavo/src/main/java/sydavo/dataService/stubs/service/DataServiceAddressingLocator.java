/*
 * Turns an endpoint reference into a DataPortType proxy. The reference's address becomes the URL,
 * and its reference properties are attached as shared addressing headers so that each call carries
 * them.
 */
package sydavo.dataService.stubs.service;

import sydavo.dataService.stubs.DataPortType;

public class DataServiceAddressingLocator extends DataServiceLocator implements DataServiceAddressing {
    public DataPortType getDataPortTypePort(org.apache.axis.message.addressing.EndpointReferenceType epr) throws javax.xml.rpc.ServiceException {
        org.apache.axis.message.addressing.AttributedURI uri = epr.getAddress();
        // An endpoint reference without an address cannot be reached, so it fails early with
        // ServiceException.
        if (uri == null)
            throw new javax.xml.rpc.ServiceException("No address in EndpointReference");
        java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(uri.toString());
        } catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        DataPortType _stub = getDataPortTypePort(endpoint);
        // The parent locator returns null when building the stub fails, so headers are only set on
        // a real stub.
        if (_stub != null) {
            org.apache.axis.message.addressing.AddressingHeaders headers =
                new org.apache.axis.message.addressing.AddressingHeaders();
            headers.setTo(uri);
            headers.setReferenceProperties(epr.getProperties());            
            ((javax.xml.rpc.Stub) _stub)._setProperty(
                "org.apache.axis.message.addressing.SHARED_HEADERS",
                headers);
        }
        return _stub;        
    }
    
}
