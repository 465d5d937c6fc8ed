/*
 * Reads an entity's cached list-form metadata, parses its BillList JSON and returns the ListColumn
 * controls found exactly one container level below the list. Columns placed directly on the list
 * or nested more deeply are not collected.
 */
package kd.hrmp.hbpm.business.domain.position.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.ControlTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;

public class PosAndStdPosCommonService {
	/**
	 * description: 根据实体获取字段集合
	 * @param entityId
	 * @return java.util.List<kd.bos.list.ListColumn>
	 *
	 */
	public static List<ListColumn> getListColumnByEntityId(String entityId) {
		Map<String, Object> meta = FormMetadataCache.getListMeta(entityId);
		List<ListColumn> listColumns = new ArrayList<>();
		// With no metadata or no BillList entry, the method returns an empty list, not null.
		if (meta != null && meta.containsKey(BillList.class.getSimpleName())) {
			String strBillList = (String) meta.get(BillList.class.getSimpleName());
			BillList list =  (BillList)ControlTypes.fromJsonString(strBillList);
			for (Control item : list.getItems()) {
				// Only direct children of each top-level container are examined; the method does
				// not recurse further.
				if (item instanceof Container){
					List<Control> columns = ((Container) item).getItems();
					for (Control column : columns){
						if (column instanceof ListColumn){
							listColumns.add((ListColumn)column);
						}
					}
				}
			}
		}
		return listColumns;
	}
}
