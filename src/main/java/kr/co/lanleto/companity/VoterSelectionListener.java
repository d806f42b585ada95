package kr.co.lanleto.companity;

import kr.co.lanleto.companity.model.Paper;

/**
 * Receives the Paper affected when a voter is added to or removed from a selection.
 */
public interface VoterSelectionListener {

    public void onVoterAdded(Paper paper);

    public void onVoterRemoved(Paper paper);
}
