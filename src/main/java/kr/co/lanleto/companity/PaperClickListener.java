package kr.co.lanleto.companity;

import kr.co.lanleto.companity.model.Paper;

/**
 * Receives the Paper of a tapped row, and a Paper the server returned after a change to it.
 */
public interface PaperClickListener {

    public void onPaperClick(Paper paper);

    public void onPaperChanged(Paper paper);
}
