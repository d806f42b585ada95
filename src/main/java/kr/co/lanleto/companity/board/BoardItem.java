/*
 * Holds one board post as strings taken from a query result row. It keeps only the title, body,
 * start timestamp, file sequence, category name and author name; the other nine constructor
 * arguments are accepted but not stored. It is Serializable so a list of posts can be saved into a
 * Bundle and restored along with the list screen.
 */
package kr.co.lanleto.companity.board;

import java.io.Serializable;

public class BoardItem implements Serializable
{
    private String title;
    private String body;
    private String begDateTime;
    private String fileSeq;
    private String categoryName;
    private String userName;

    public BoardItem(String boardSeq,
                     String boardName,
                     String seq,
                     String categoryName,
                     String title,
                     String body,
                     String begDateTime,
                     String userSeq,
                     String fileSeq,
                     String lastUserSeq,
                     String lastDateTime,
                     String isNotice,
                     String userId,
                     String userName,
                     String deptSeq)
    {
        this.title = title;
        this.body = body;
        this.begDateTime = begDateTime;
        this.fileSeq = fileSeq;
        this.categoryName = categoryName;
        this.userName = userName;
    }

    public String getBegDateTime() { return begDateTime; }

    public String getBody() { return body; }

    public String getCategoryName() { return categoryName; }

    public String getFileSeq() { return fileSeq; }

    public String getTitle() { return title; }

    public String getUserName() { return userName; }
}
