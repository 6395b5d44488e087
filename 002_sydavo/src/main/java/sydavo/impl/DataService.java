package sydavo.impl;

import sydavo.dataService.stubs.CreateResource;
import sydavo.dataService.stubs.CreateResourceResponse;
import sydavo.dataService.stubs.GetData;
import sydavo.dataService.stubs.GetDataResponse;
import sydavo.dataService.stubs.SaveData;
import sydavo.dataService.stubs.SaveDataResponse;

import java.io.IOException;
import java.rmi.RemoteException;

import kademlia.client.kademliaClient;

import org.apache.axis.message.addressing.EndpointReferenceType;
import org.globus.wsrf.ResourceContext;
import org.globus.wsrf.ResourceKey;
import org.globus.wsrf.utils.AddressingUtils;

public class DataService{
	
	
	/**
	 * The home is looked up from the current call's context. If it is not a DataResourceHome, the
	 * cast fails and, like any creation error, is rethrown as RemoteException with the cause
	 * attached.
	 */
	public CreateResourceResponse createResource(
			CreateResource request) 
			throws RemoteException { 
		
	       ResourceContext ctx = null;
	        DataResourceHome home = null;
	        ResourceKey key = null;
	        EndpointReferenceType epr = null;

	        try {
	        
	        	/* return the ResourceContext describing an instance of a WS-Resource */
	        	ctx = ResourceContext.getResourceContext();

	            /* get the home for the specific WS-Resource */
	            home = (DataResourceHome)ctx.getResourceHome();

	            /* create a new DataResource through its home, which returns
	             * the key of the new resource. */
	            	            
	            key = home.create();
	            
	        } catch (Exception e) {

	        	e.printStackTrace();
	            throw new RemoteException("", e);
	        } 
	        
	        // Runs only after home.create() has succeeded, so a failure here leaves the new
	        // resource in the home with no EPR returned.
	        try {
	            
	        	 /* use the key to create an EPR (Endpoint Reference) for the new DataResource */
	        	 epr = AddressingUtils.createEndpointReference(ctx, key);
	            
	        } catch (Exception e) {
	        	
	        	throw new RemoteException("", e);
	        }

	        /* create createResourceResponse that contains the EPR */
	        CreateResourceResponse response = new CreateResourceResponse();
	        response.setEndpointReference(epr);
	        
	        return response;
	    }
	 
	    /**
	     * Resolves the resource named by the incoming call's headers. Lookup errors are wrapped,
	     * but a resource of another type fails the cast outside the try.
	     */
	    private DataResource getResource()
	        throws RemoteException {

	    	Object resource=null;
	    	try{
	    	 resource = ResourceContext.getResourceContext().getResource();
	    	}catch(Exception e) {
	    		throw new RemoteException("", e);
	    	}
	         return (DataResource) resource;
	        
	    }
	    
		/**
		 * Stores the digest-to-lfn pairing in the DHT through a new client per call. The reply is
		 * true whenever put returns without throwing.
		 */
		public SaveDataResponse saveData(SaveData request) throws IOException {
			
			SaveDataResponse response = new SaveDataResponse();
			
			String lfn=request.getLfn();
			String digest=request.getDigest();
			String url="http://dht-node.example:8082";
			
			kademliaClient kad = new kademliaClient(url);
			kad.put(digest, lfn);
			
			response.setSaveDataReturn(true);
			return response;
		}
		
		public GetDataResponse getData(GetData request) throws IOException {
			
			GetDataResponse response = new GetDataResponse();
			
			/* take the digest of the requested file */
			String requestedFileDigest = request.getDigest();
			System.out.println("digest to search: "+requestedFileDigest);
			
			String url="http://dht-node.example:8082";			
			kademliaClient kad = new kademliaClient(url);
			
			/* get the name of logical file for the requested digest */
			String lfn = new String(kad.get(requestedFileDigest));
			response.setGetDataReturn(lfn);
			return response;
			
		}	
}
