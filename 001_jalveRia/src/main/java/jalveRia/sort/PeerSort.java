/*
 * Orders peer connections by four flags in turn: seeds first, then peers without remote interest,
 * then locally choked peers, then snubbed peers. Peers equal on all four compare as 0. main sorts
 * 25 random peers plus six fixed ones and prints isActive and the four flags.
 */
package jalveRia.sort;

import jalveRia.PeerConnection;
import jalveRia.PeerState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PeerSort implements Comparator<Object>{
	@Override
	public int compare(Object one, Object two) {
		// Arguments that are not both PeerConnection compare as 0.
		if(one instanceof PeerConnection && two instanceof PeerConnection){
			PeerConnection p1 = (PeerConnection)one;
			PeerConnection p2 = (PeerConnection)two;

			// Example: a non-seed against a seed returns 1 here, so the seed goes first even if
			// the non-seed would win on every later key.
			if(p1.isSeed() &&  !p2.isSeed()){
				return -1;
			}else if (!p1.isSeed() && p2.isSeed()){
				return 1;
			}		
			
				// For seed, choke and snub a true value sorts first, but for remote interest false
				// sorts first.
				if(!p1.isRemoteInterested() &&  p2.isRemoteInterested()){
					return -1;
				}else if (p1.isRemoteInterested() && !p2.isRemoteInterested()){
					return 1;
				}
			

			if(p1.isLocalChoked() &&  !p2.isLocalChoked()){
				return -1;
			}else if (!p1.isLocalChoked() && p2.isLocalChoked()){
				return 1;
			}
			
			if(p1.isSnubbed() &&  !p2.isSnubbed()){
				return -1;
			}else if (!p1.isSnubbed() && p2.isSnubbed()){
				return 1;
			}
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
				peers.add(p);
			}
			
			PeerConnection p = new PeerConnection(
				true,
				true,
				true,
				true,
				PeerState.TRANSFERING);		
			peers.add(p);
			
			p = new PeerConnection(
				false,
				true,
				true,
				true,
				PeerState.TRANSFERING);		
			
			peers.add(p);
			
			p = new PeerConnection(
				false,
				false,
					true,
				true,
				PeerState.TRANSFERING);			
			
			peers.add(p);
			
			p = new PeerConnection(
				false,
				false,
					false,
				true,
				PeerState.TRANSFERING);			
			peers.add(p);
			
			p = new PeerConnection(
				false,
				false,
					false,
				false,
				PeerState.TRANSFERING);	
			
			peers.add(p);
			
			p = new PeerConnection(
					false,
					false,
						false,
					false,
					PeerState.BLOCKED);	
				peers.add(p);
			
			// Collections.sort is stable, so peers tied on all four flags keep the order in which
			// they were added.
			Collections.sort(peers, new PeerSort());
			System.out.println("state | seed | remoteInterest | localChoke | localSnubed ");
			for(int i=0; i<peers.size(); i++){
				p = peers.get(i);
				System.out.println(p.isActive()+
						" " +
						"\t"+
						p.isSeed()+
						" \t"+
						p.isRemoteInterested()+
						" \t"+
						p.isLocalChoked()+
						" \t"+
						p.isSnubbed());
				
			}			
		}catch (Exception e){
			System.err.println(e);
			e.printStackTrace();
		}
		
		
	}

}
