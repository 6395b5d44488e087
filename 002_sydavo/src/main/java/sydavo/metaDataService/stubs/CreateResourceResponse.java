package sydavo.metaDataService.stubs;

import org.apache.axis.message.addressing.EndpointReferenceType;

/**
 * Reply of the createResource operation: the endpoint reference of the new resource.
 */
public class CreateResourceResponse {

	private EndpointReferenceType endpointReference;

	public EndpointReferenceType getEndpointReference() {
		return endpointReference;
	}

	public void setEndpointReference(EndpointReferenceType endpointReference) {
		this.endpointReference = endpointReference;
	}
}
