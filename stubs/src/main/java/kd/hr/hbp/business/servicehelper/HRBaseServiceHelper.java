// Stand-in for the host platform's HR data-access helper, bound to one entity number and working
// on the in-memory store (standin.Store). query/load/loadDynamicObjectArray/queryOne give whole
// typed records; queryOriginalArray and queryDataSet give flat rows of the selected columns.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import standin.ListDataSet;
import standin.Queries;
import standin.Schema;
import standin.Store;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    /**
     * selectFields is ignored in this stub, so every property of each matching stored record comes
     * back, sorted by orderBy, while the platform's helper loads only the listed fields.
     */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return Queries.sort(Store.select(entityName, filters), orderBy).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return Queries.flatRows(entityName, selectFields, Store.select(entityName, filters));
    }

    public DynamicObject[] load(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query(null, filters, null);
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return queryOne(null, filter);
    }

    public DynamicObject loadOne(Object pk) {
        return Store.find(entityName, pk);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.find(entityName, pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] found = query(selectFields, filters);
        return found.length == 0 ? null : found[0];
    }

    public DataSet queryDataSet(String algoKey, String selectFields, String orderBy) {
        return queryDataSet(algoKey, selectFields, null, orderBy, -1);
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> records = Queries.sort(Store.select(entityName, filters), orderBy);
        if (top >= 0 && records.size() > top) {
            records = records.subList(0, top);
        }
        return ListDataSet.of(Queries.flatRows(entityName, selectFields, records));
    }

    public Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.save(entityName, object);
        }
        return objects;
    }

    public void update(DynamicObject[] objects) {
        save(objects);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Schema.type(entityName));
    }

    public DynamicObject generateEmptyEntryDynamicObject(String entryKey) {
        return new DynamicObject(Schema.type(entityName).getProperty(entryKey).getItemType());
    }

    public int count(String entityNumber, QFilter[] filters) {
        return Store.select(entityNumber, filters).size();
    }

    public boolean isExists(QFilter filter) {
        return !Store.select(entityName, new QFilter[]{filter}).isEmpty();
    }
}
