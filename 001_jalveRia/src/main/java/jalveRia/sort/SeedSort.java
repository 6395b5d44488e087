/*
 * Orders peer connections by upload rate, highest first, and ignores every flag.
 * Non-PeerConnection arguments and equal rates compare as 0. main builds 25 random peers and six
 * fixed ones, records random byte counts for each, sorts them and prints the flags and both rates.
 */
package jalveRia.sort;

import jalveRia.PeerConnection;
import jalveRia.PeerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

	public class SeedSort implements Comparator<Object>{

		@Override
		public int compare(Object one, Object two) {
			if(one instanceof PeerConnection && two instanceof PeerConnection){
				PeerConnection p1 = (PeerConnection)one;
				PeerConnection p2 = (PeerConnection)two;
	
				// Example: p1 uploading at 2 against p2 at 7 returns 1, so p1 goes after p2.
				if(p1.getStats().getUploadRate() < p2.getStats().getUploadRate())
					return 1;
				else if (p1.getStats().getUploadRate() > p2.getStats().getUploadRate())
					return -1;
			}
			return 0;
		}
		public static void main(String[] args) {
			try{
				ArrayList<PeerConnection> peers=new ArrayList<PeerConnection>();
				
				for(int i=0; i<25; i++){
					boolean seed = (Math.random() > 0.5) ? true : false;
					boolean remoteInt = (Math.random() > 0.5) ? true : false;
					boolean localChoked = (Math.random() > 0.5) ? true : false;
					boolean snub = (Math.random() > 0.5) ? true : false;
					int state = (Math.random() > 0.5)?PeerState.BLOCKED:PeerState.TRANSFERING;
					
					PeerConnection p = new PeerConnection(
							seed,
							remoteInt,
							localChoked,
							snub,
							state);
					// Each count is between 0 and 1023 bytes, giving the peers differing stats to
					// sort on.
					p.getStats().receivedBytes((int)(1024*Math.random()));
					p.getStats().sentBytes((int)(1024*Math.random()));
					peers.add(p);
				}
				
				PeerConnection p = new PeerConnection(
					true,
					true,
					true,
					true,
					PeerState.TRANSFERING);			
				p.getStats().receivedBytes((int)(1024*Math.random()));
				p.getStats().sentBytes((int)(1024*Math.random()));

				peers.add(p);
				
				p = new PeerConnection(
					false,
					true,
					true,
					true,
					PeerState.TRANSFERING);			
				p.getStats().receivedBytes((int)(1024*Math.random()));
				p.getStats().sentBytes((int)(1024*Math.random()));

				peers.add(p);
				
				p = new PeerConnection(
					false,
					false,
						true,
					true,
					PeerState.TRANSFERING);			
				p.getStats().receivedBytes((int)(1024*Math.random()));
				p.getStats().sentBytes((int)(1024*Math.random()));

				peers.add(p);
				
				p = new PeerConnection(
					false,
					false,
						false,
					true,
					PeerState.TRANSFERING);			
				p.getStats().receivedBytes((int)(1024*Math.random()));
				p.getStats().sentBytes((int)(1024*Math.random()));
				peers.add(p);
				
				p = new PeerConnection(
					false,
					false,
						false,
					false,
					PeerState.TRANSFERING);	
				p.getStats().receivedBytes((int)(1024*Math.random()));
				p.getStats().sentBytes((int)(1024*Math.random()));
				peers.add(p);
				
				p = new PeerConnection(
						false,
						false,
							false,
						false,
						PeerState.BLOCKED);	
					p.getStats().receivedBytes((int)(1024*Math.random()));
					p.getStats().sentBytes((int)(1024*Math.random()));
					peers.add(p);

				
				Thread.sleep(500);
				// Peers with equal upload rates keep their insertion order, because
				// Collections.sort is stable.
				Collections.sort(peers, new SeedSort());
				System.out.println("seed | remoteInterest | localChoke | localSnubed | download rate | upload rate");
				for(int i=0; i<peers.size(); i++){
					p = peers.get(i);
					System.out.println(p.isSeed()+
							" " +
							"\t"+
							p.isRemoteInterested()+
							" \t"+
							p.isLocalChoked()+
							" \t"+
							p.isSnubbed()+
							" \t"+
							p.getStats().getDownloadRate()+
							" \t"+
							p.getStats().getUploadRate());
					
				}			
			}catch (Exception e){
				System.err.println(e);
				e.printStackTrace();
			}
			
			
		}

	}
