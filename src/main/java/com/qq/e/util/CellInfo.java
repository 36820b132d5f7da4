/*
 * Builds a fragment of single-quoted, object-like text describing the serving cell and its
 * neighbours, for insertion into a larger script. It returns the fixed text 'nolbs':1 when the
 * operator is unknown, the country code is not 460, or any step throws.
 */
package com.qq.e.util;

import android.content.Context;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

public final class CellInfo {
	public static String getLbsInfo(Context context) {		
		String cellIDs = "'nolbs':1";
		try {
			String operator = DeviceInfo.getNetworkOperator(context);
			if (operator == null || operator.equals("")) {
				return cellIDs;
			}
			// The operator string is MCC followed by MNC. For example, "46003" gives mcc 460 and
			// mnc 3; a string shorter than 3 characters throws and yields 'nolbs':1.
			int mcc = Integer.parseInt(operator.substring(0, 3));
			int mnc = Integer.parseInt(operator.substring(3));
			if (mcc != 460)
				return cellIDs;
	
			cellIDs = "";
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// lac and cell id
			int lac;
			int cellId;
	
			// MNC 3 or 5 takes the CDMA branch, reading network id and base station id into lac
			// and cellId. Any other MNC is read as GSM. A location of the other type fails the
			// cast and ends in the catch.
			if (mnc == 3 || mnc == 5) {
				CdmaCellLocation cl = (CdmaCellLocation) tm.getCellLocation();
				lac = cl.getNetworkId();
				cellId = cl.getBaseStationId();
	
			} else {
				GsmCellLocation cl = (GsmCellLocation) tm.getCellLocation();
				lac = cl.getLac();
				cellId = cl.getCid();
			}
	
			cellIDs += "'lac':'" + lac + "','cellid':'" + cellId + "','neighborings':[";
	
			// neighbors lac and cell IDs
			List<NeighboringCellInfo> neighbors = tm.getNeighboringCellInfo();
			int idx = 1;
			for (NeighboringCellInfo neighbor : neighbors) {
				int ncid = neighbor.getCid();
				int nrssi = neighbor.getRssi();
				cellIDs += "{'lac':'" + neighbor.getLac() + "','cellid':'" + ncid + "','rssi':'" + nrssi + "'}";
				// Adds a comma after every entry but the last. With three neighbours, commas
				// follow the first and second, giving [{...},{...},{...}]; an empty list gives [].
				if (neighbors.size() > 1 && idx != neighbors.size()) {
					cellIDs += ",";
				}
				idx += 1;
			}
	
			cellIDs += "]";
		} catch (Exception e) {
			return "'nolbs':1";
		}
		return cellIDs;
	}
}
