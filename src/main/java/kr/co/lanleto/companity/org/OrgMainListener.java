/*
 * Callbacks a host gives the org pages: change and refresh notices, chart readiness, and the
 * list's selected employees and department groups; OrgMainFragment implements it.
 */
package kr.co.lanleto.companity.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kr.co.lanleto.companity.org.model.EmpInfo;
import kr.co.lanleto.companity.org.model.DeptNode;

public interface OrgMainListener {
    void onItemsChanged( ArrayList<DeptNode> records );
    void onMapReady();
    HashMap<Integer, EmpInfo> getListSelection();
    void onRefresh();
    boolean isMapLoaded();
    HashMap<Integer, List<Integer>> getListGroups();
}
