package kr.co.lanleto.companity.beacon;

import android.content.Context;
import android.content.SharedPreferences;

import org.altbeacon.beacon.Region;

import java.util.HashMap;

import app.dataset.DataSetContainer;

/**
 * The company's beacons as the server listed them (_SCAMobileBeaconList: BeaconSeq, UUID,
 * EnterMessage, ExitMessage), kept in the "BeaconData" preferences. A monitored region's unique id
 * is its BeaconSeq.
 */
public class BeaconDataStore {
    private static final String SEQ_LIST = "BeaconSeqList";
    private final SharedPreferences prefs;

    public BeaconDataStore(Context context) {
        prefs = context.getSharedPreferences("BeaconData", Context.MODE_PRIVATE);
    }

    /** Replaces the stored beacons with the rows of the data set's first table. */
    public void save(DataSetContainer.DataSet dataSet) {
        SharedPreferences.Editor editor = prefs.edit().clear();
        StringBuilder seqs = new StringBuilder();
        if (dataSet != null && dataSet.tables.size() > 0) {
            DataSetContainer.DataTable table = dataSet.tables.getTableAt(0);
            for (int i = 0; i < table.rows.size(); i++) {
                DataSetContainer.DataRow row = table.rows.getRow(i);
                String seq = row.getValueByName("BeaconSeq");
                editor.putString("UUID_" + seq, row.getValueByName("UUID"));
                editor.putString("Enter_" + seq, row.getValueByName("EnterMessage"));
                editor.putString("Exit_" + seq, row.getValueByName("ExitMessage"));
                seqs.append(seq).append("~,");
            }
        }
        editor.putString(SEQ_LIST, seqs.toString());
        editor.commit();
    }

    public void clear() {
        prefs.edit().clear().commit();
    }

    /** UUID to beacon index, or null when no beacons are stored. */
    public HashMap<String, Integer> getRegions() {
        String seqs = prefs.getString(SEQ_LIST, "");
        if (seqs.isEmpty()) {
            return null;
        }
        HashMap<String, Integer> regions = new HashMap<>();
        for (String seq : seqs.split("~,")) {
            if (!seq.isEmpty()) {
                regions.put(prefs.getString("UUID_" + seq, ""), Integer.parseInt(seq));
            }
        }
        return regions;
    }

    /** The entry (enter true) or exit message of the region's beacon; null when it has none. */
    public String lookupMessage(Region region, boolean enter) {
        String message = prefs.getString((enter ? "Enter_" : "Exit_") + region.getUniqueId(), null);
        return message == null || message.isEmpty() ? null : message;
    }
}
