/*
 * Holds a spinner entry's label and board value; the board code and sequence passed to the
 * constructor are not stored.
 */
package kr.co.lanleto.companity.board;

import java.io.Serializable;

public class BoardOption implements Serializable
{
    private String value;
    private String label;

    public BoardOption(String boardCode, String value, String label, String boardSeq)
    {
        this.value = value;
        this.label = label;
    }

    public String getLabel() {return label; }

    public String getValue()
    {
        return value;
    }
}
