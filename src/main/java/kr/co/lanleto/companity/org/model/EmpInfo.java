/*
 * Serializable holder of one employee's directory data: id, name, department name, cell phone,
 * extension, email, position, profile text, a bookmark value and a photo time, each read back
 * through its getter. equals and hashCode are not overridden, so equality is object identity, and
 * two EmpInfo built from the same data are separate entries in a set or in List.contains.
 */
package kr.co.lanleto.companity.org.model;

import java.io.Serializable;

public class EmpInfo implements Serializable {
    /**
     * Leaves every string null and id and bookmark at 0.
     */
    public EmpInfo() {
    }

    /**
     * bookmark comes first in the argument list, ahead of id, though it is set last. photoTime is
     * not among the arguments and stays null until setPhotoTime is called.
     */
    public EmpInfo(int bookmark, int id, String name,int deptSeq , String deptName, String cellPhone, String extension, String email, String position, String profileContent)
    {
        // The setters run in this order without any checks, so null strings are stored as given
        // and read back as null.
        setId(id);
        setName(name);
        setDeptSeq(deptSeq);
        setDeptName(deptName);
        setCellPhone(cellPhone);
        setExtension(extension);
        setEmail(email);
        setPosition(position);
        setProfileContent(profileContent);
        setBookmark(bookmark);
    }

    public void setDeptSeq(int deptSeq) {
}

    public String getCellPhone() {
        return cellPhone;
    }

    public void setCellPhone(String cellPhone) {
        this.cellPhone = cellPhone;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public String getEmail() {
        return email;
    }
public  void setBookmark(int bookmark) {
        this.bookmark = bookmark;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    private  int id;
    private String name;

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }

    /**
     * These six strings change only through their setters or the ten-argument constructor.
     */
    private String  deptName, cellPhone,extension,email,position,profileContent;
    private int  bookmark;

    public void setPhotoTime(String photoTime) {
        this.photoTime = photoTime;
    }

    public int getBookmark() {
        return bookmark;
    }

    public void setProfileContent(String profileContent) {
        this.profileContent = profileContent;
    }

    public String getPhotoTime() {
        return photoTime;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getProfileContent() {
        return profileContent;
    }

    public String getPosition() {
        return position;
    }

    /**
     * photoTime is kept exactly as set; nothing in this class parses it.
     */
    private String photoTime;

}
