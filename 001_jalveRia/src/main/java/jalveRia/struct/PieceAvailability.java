package jalveRia.struct;

import jalveRia.PeerConnection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * PieceAvailability is used to obtain a sorted list of Pieces to download.
 *
 * All incomplete pieces are sorted: pieces that peers offer come first, then pieces that are closer to
 * completion, then pieces with fewer peers, and finally in random order. The first few pieces of the
 * sorted list are handed out in random order, the rest in sorted order.
 *
 * PieceAvailability has no extra synchronization.
 */


public class PieceAvailability {
    private Logger logger = Logger.getLogger(PieceAvailability.class);

    /**
     * PieceAvailabilityUnit holds the availability of a single incomplete piece.
     */
    private class PieceAvailabilityUnit {
        /** Number of the Piece */
        private int _nPieceNumber;

        /** Number of Peers available for this Piece */
        private int _nPeers;

        /** Percentage completion of this Piece */
        private int _nCompletedRatio;    // in percent


        /* random factor. When performing the sort, positions of equal objects will be random */
        private double _nRandomFactor;

        public PieceAvailabilityUnit( int nPieceNumber, int nPeers, int ratio ) {
            _nPieceNumber = nPieceNumber;
            _nPeers = nPeers;
            _nCompletedRatio = ratio;
            // The random factor is drawn once per unit, so the comparator sees the same value on
            // every comparison. A fresh draw per comparison would break the consistent ordering
            // that Collections.sort relies on.
            _nRandomFactor = Math.random();
        }

        public final int getPieceNumber() { return _nPieceNumber; }
        public final int getPeers() { return _nPeers; }
        final void addPeer() { _nPeers++; }

        @Override
        public String toString() {
            return String.format("(Piece Ratio Peers Random)=(%2d %2d %2d %2.2f)",_nPieceNumber,_nCompletedRatio,_nPeers,_nRandomFactor);
        }
    }

    /**
     * Comparator for PieceAvailabilityUnits. 4 steps :
     * o) check if it has peers or not
     * o) check which one is more completed
     * o) check which one has fewer peers
     * o) get a random order
     */
    private class AvailabilityComparator implements Comparator<Object> {

        /** Completed ratio threshold in percent */
        private final int COMPLETED_RATIO_THRESHOLD = 80;

        @Override
        public int compare (Object first, Object second) {
            // Non-units compare equal, so the stable sort keeps their relative order.
            if( !(first instanceof PieceAvailabilityUnit) || !(second instanceof PieceAvailabilityUnit) ) {
                return 0;
            }
            PieceAvailabilityUnit pau1 = (PieceAvailabilityUnit)first;
            // The sort is ascending, so a negative result puts pau1 first. For example, (2 peers,
            // 40%) comes before (0 peers, 90%), and between (3 peers, 50%) and (1 peer, 50%) the
            // single-peer piece comes first.
            PieceAvailabilityUnit pau2 = (PieceAvailabilityUnit)second;

            //if one has peers and the other has not, the one that has is preferred
            if( pau1._nPeers != 0 && pau2._nPeers == 0 ) {
                return -1;
            }
            else if( pau1._nPeers == 0 && pau2._nPeers != 0 ) {
                return 1;
            }

            //otherwise we prefer the piece with the most completed ratio
            if( pau1._nCompletedRatio > pau2._nCompletedRatio ) {
                return -1;
            }
            else if( pau1._nCompletedRatio < pau2._nCompletedRatio ) {
                return 1;
            }

            // at this point, both pieces are equally completed. So we prefer the one with fewer peers
            if( pau1._nPeers < pau2._nPeers ) {
                return -1;
            }
            else if( pau1._nPeers > pau2._nPeers ) {
                return 1;
            }

            // at this point both pieces are completed as much and have the same amount of peers. So we choose randomly
            if( pau1._nRandomFactor < pau2._nRandomFactor ) {
                return -1;
            }
            else if( pau1._nRandomFactor > pau2._nRandomFactor ) {
                return 1;
            }

            // both random factors are the same
            return 0;
        }
    }

    /**
     * Holds incomplete pieces only, in preference order. The indices in _selectionOrder are
     * positions in this list, not piece numbers.
     */
    ArrayList<PieceAvailabilityUnit> _piecesAvailable;


    private int _nMinPieceAvailability;

    /**
     * Number of pieces at the head of the sorted list that are picked in random order.
     */
    private final int RANDOM_SELECTION_THRESHOLD = 5;

    /** The selection order: the first threshold indices shuffled, then the rest in order */
    ArrayList<Integer> _selectionOrder;

    /** Iterator over the selection order. */
    Iterator<Integer> _selectionIterator;


    private int _nbPieces;

    /**
     * Constructor for PieceAvailability.
     * @param nbPieces   Number of pieces
     */
    public PieceAvailability(final int nbPieces) {
        _nbPieces = nbPieces;
        // Starts with an empty list and no selection order, so getPriorityPiece returns -1 until
        // computeAvailability has filled it.
        clear();
    }

    /**
     * Returns numher of available pieces
     * @return int availablePieces
     */
    public int getAvailablePieces() {
        // Counts incomplete pieces, whether or not any peer offers them.
        if( _piecesAvailable != null ) {
            return _piecesAvailable.size();
        } return 0;
    }

    /**
     * Clears internal data
     */
    private void clear() {
        _piecesAvailable = new ArrayList<PieceAvailabilityUnit>();
    }

    /**
     * Clears the counter for the blocks
     */
    public void clearCounter() {
        // Dropping the old iterator makes the next pick start from a fresh order over the current
        // list.
        _selectionIterator = null;
        _selectionOrder = null;
        resetCounter();
    }

    private void resetCounter() {
        _selectionOrder = new ArrayList<Integer>();
        int max_pieces = _piecesAvailable.size();

        // On an empty list _selectionIterator is left as it was (null after clearCounter), so
        // getPriorityPiece returns -1.
        if( max_pieces == 0 ) {
            logger.warn("Warning: No pieces available");
            return;
        }

        // threshold = min(5, size). With 12 pieces, positions 0..4 are shuffled and 5..11 follow
        // in sorted order; with 3 pieces, all three are shuffled.
        int threshold = (RANDOM_SELECTION_THRESHOLD > max_pieces)? max_pieces: RANDOM_SELECTION_THRESHOLD ;

        for( int i=0; i < threshold; i++ ) {
            _selectionOrder.add(i);
        }

        Collections.shuffle(_selectionOrder);

        // then add the rest
        for( int i=threshold; i < max_pieces; i++ ) {
            _selectionOrder.add(i);
        }

        // now create the iterator
        _selectionIterator = _selectionOrder.iterator();
        logger.trace("selection order is"+_selectionOrder);
    }


    /**
     * Returns the next piece to download in the selection order
     * @return the piece number, or -1 if no piece is available
     */
    public int getPriorityPiece() {
        // When the order is used up it is rebuilt, so picks cycle through the list again with a
        // fresh shuffle of the head.
        if( _selectionIterator == null || !_selectionIterator.hasNext() ) {
            //we are done with this list
            resetCounter();
            if( _selectionIterator == null  || !_selectionIterator.hasNext() ) {
                //cannot reset, return a negative number
                return -1;
            }
        }

        //now we are sure there are values in the list
        int idx = _selectionIterator.next();
        // Guards against an order that was built for a longer list than the current one.
        if( idx >= 0 && idx < _piecesAvailable.size() ) {
            return _piecesAvailable.get(idx).getPieceNumber();
        }
        else {

            logger.error("Iterator is out of bounds!");
            return -1;
        }
    }

    /**
     * Computes availability
     * @param peerList   peerConnection to compute availability for
     * @param pieces     The actual pieces
     * @return true if any incomplete piece is offered by a peer
     */
    public boolean computeAvailability (Vector<PeerConnection> peerList,Piece pieces[])
    {
        // Create all PieceAvailabilityUnits and sort them
        boolean availablePieces = false;
        // The list is rebuilt from scratch and the selection order is reset after sorting, so a
        // piece completed since the last call drops out.
        clear();

        for( int i=0; i<_nbPieces; i++ ) {
            int nPieceNumber = i;
            // Requires pieces.length >= _nbPieces. A ratio of 100 means every byte is downloaded,
            // so fully downloaded pieces are left out even if their hash is not yet checked.
            int nCompletedRatio = pieces[i].completedRatio();
            if( nCompletedRatio < 100 ) {
                _piecesAvailable.add( new PieceAvailabilityUnit (nPieceNumber, 0, nCompletedRatio) );
            }
        }

        for (PieceAvailabilityUnit pau : _piecesAvailable){
            for (PeerConnection pc : peerList){
                // Only peers that currently allow transfer add to a piece's count. The result
                // becomes true as soon as one of them offers any incomplete piece.
                if (pc.transferAvailable()){
                    if (pc.isAvailable(pau.getPieceNumber())){
                        pau.addPeer();
                        availablePieces = true;
                    }
                }
            }
        }
        // we now have a complete availability list. Sort it according to our comparator

        Collections.sort(_piecesAvailable,new AvailabilityComparator());

        if( logger.isTraceEnabled() ) {
            logger.trace("Availability Matrix");
            for (PieceAvailabilityUnit pau : _piecesAvailable){
                logger.trace(pau);
            }
        }


        //clear the counter
        clearCounter();

        return availablePieces;
    }

    /**
     * Provides a testfunction to test the working of the pieceavailability class
     */
    public void test() {

        clear();

        // selection algorithm : take NPIECES/4 pieces and for each segment take a uniform distribution function
        int nCompletedRatio =0;
        int nPieceNumber = 0;

        // Pieces 0 and 1 get 0 or 1 peer with even odds, at 0% completion.
        _piecesAvailable.add( new PieceAvailabilityUnit (0, (Math.random() > 0.5)?1:0, 0) );
        _piecesAvailable.add( new PieceAvailabilityUnit (1, (Math.random() > 0.5)?1:0, 0) );


        for( int i=2; i<_nbPieces; i++ ) {
            nPieceNumber = i;
            // Ratios 0..9 are always below 100, so every piece from 2 upward is added.
            nCompletedRatio = (int)(Math.random() * 10);
            if( nCompletedRatio < 100 ) {
                _piecesAvailable.add( new PieceAvailabilityUnit (nPieceNumber, 0, nCompletedRatio) );
            }
        }

        int numpieces = _piecesAvailable.size();
        int segments = 4;


        for (int j=0; j<segments ; j++){
            // Each segment draws one peer count in 0..9 and adds it to each unit in that segment's
            // run; the four runs split the list with none left out, whatever its length.
            int npeers = (int)(Math.random()*10);
            for (int i=j*numpieces/segments; i < (j+1)*numpieces/segments; i++){
                PieceAvailabilityUnit pau = _piecesAvailable.get(i);
                for (int k=0;k<npeers;k++){
                    pau.addPeer();
                }
            }
        }
        Collections.sort(_piecesAvailable,new AvailabilityComparator());
    }

    public static void main(String[] args) {

        int SIZE = 32;
        Piece pieces[]= new Piece[SIZE];
        for( int i=0; i<SIZE; i++ ) {
            pieces[i] = new Piece(1,1024,128);
        }

        PieceAvailability tmp = new PieceAvailability(SIZE);
        // test() leaves _selectionIterator null, so the first getPriorityPiece call builds the selection
        // order.
        tmp.test();

        for( int i=0; i< SIZE; i++ ) {
            System.out.println( tmp.getPriorityPiece() );
        }

        for( int i=0; i< SIZE; i++ ) {
            System.out.println( tmp._piecesAvailable.get(i) );
        }
    }
}
