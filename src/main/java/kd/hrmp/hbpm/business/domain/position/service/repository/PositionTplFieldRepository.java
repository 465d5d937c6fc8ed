/*
 * Lists position-template field records whose number names a field of the template, and optionally
 * also a field of the position entity, and that are system preset or enabled. Field names come
 * from PositionTplRepository and PositionQueryRepository, and the matching records are reduced to
 * their numbers as a set or a list.
 */
package kd.hrmp.hbpm.business.domain.position.service.repository;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PositionTplFieldRepository {

    /**
     * Static, so every instance uses this one helper.
     */
    private static final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbpm_positiontplfield");

    public static PositionTplFieldRepository getInstance(){
        return PositionTplFieldRepositoryInstance.INSTANCE;
    }

    private static class PositionTplFieldRepositoryInstance{
        private static PositionTplFieldRepository INSTANCE = new PositionTplFieldRepository();
    }

    public DynamicObject[] queryAll(){
        Set<String> tplAllFields = PositionTplRepository.getInstance().getTplAllFields();
        QFilter numberQFilter = new QFilter("number", "in", tplAllFields);
        // The preset-or-enabled condition is built on its own and then and-ed onto the number
        // filter as one unit, so a field passes when its number is listed and either flag is set.
        QFilter qFilter = new QFilter("issyspreset", "=", "1");
        qFilter.or(new QFilter("enable", "=", "1"));

        return serviceHelper.query("id,number,name",new QFilter[]{numberQFilter.and(qFilter)});
    }

    public Set<String> queryAllNumber(){
        DynamicObject[] fields = queryAll();
        // Collecting into a set drops repeated numbers, whereas queryAllNumberList keeps them in
        // query order.
        return Arrays.stream(fields).map(field-> field.getString("number")).collect(Collectors.toSet());
    }

    public List<String> queryAllNumberList(){
        DynamicObject[] fields = queryAll();
        return Arrays.stream(fields).map(field-> field.getString("number")).collect(Collectors.toList());

    }
    public DynamicObject[] queryAllInTplAndPos(){
        Set<String> tplAllFields = PositionTplRepository.getInstance().getTplAllFields();
        Set<String> posAllFields = PositionQueryRepository.getInstance().getPositionAllFields();
        QFilter numberQFilter = new QFilter("number", "in", tplAllFields);
        // Both conditions on number must hold, so only fields present in both the template and the
        // position entity remain.
        numberQFilter.and(new QFilter("number", "in", posAllFields));
        QFilter qFilter = new QFilter("issyspreset", "=", "1");
        qFilter.or(new QFilter("enable", "=", "1"));
        return serviceHelper.query("id,number,name",new QFilter[]{numberQFilter.and(qFilter)});
    }

    public List<String> queryAllNumberListNew(){
        DynamicObject[] fields = queryAllInTplAndPos();
        return Arrays.stream(fields).map(field-> field.getString("number")).collect(Collectors.toList());
    }
}
