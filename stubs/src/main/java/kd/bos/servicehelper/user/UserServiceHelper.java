// Stand-in for the host platform's position directory: platform positions are bos_position records
// of the in-memory store (id, number, name, dptid, remarks, mainposition, superiorpositionid,
// enable). The boolean flags of the lookups are accepted and not used.
package kd.bos.servicehelper.user;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.Position;
import standin.Schema;
import standin.Store;

public class UserServiceHelper {
    private static final String ENTITY = "bos_position";
    private static final Log LOG = LogFactory.getLog(UserServiceHelper.class);

    private UserServiceHelper() {
    }

    /** The platform positions with these ids; an id the platform does not hold is absent. */
    public static Map<Long, Position> getPositions(List<Long> positionIds, boolean flag) {
        Map<Long, Position> positions = new LinkedHashMap<>();
        for (DynamicObject record : select("id", positionIds)) {
            positions.put(record.getLong("id"), toPosition(record));
        }
        return positions;
    }

    /** The platform positions with these numbers, keyed by number. */
    public static Map<String, Position> getPositionsByNumber(List<String> numbers, boolean flag) {
        Map<String, Position> positions = new LinkedHashMap<>();
        for (DynamicObject record : select("number", numbers)) {
            positions.put(record.getString("number"), toPosition(record));
        }
        return positions;
    }

    /**
     * Creates or updates each position under its id. A position without number, name or
     * department, or whose number another platform position already has, is not saved and gets
     * a message in the result. A superior is linked only if the platform held it when the call
     * began; a new child of a new superior is saved without it.
     */
    public static Object addOrUpdatePositions(List<Position> positions) {
        OperationResult result = new OperationResult();
        Map<String, Long> numbersOfCall = new HashMap<>();
        Set<Long> superiors = new HashSet<>();
        for (Position position : positions) {
            superiors.add(position.getSuperiorPositionId());
        }
        Set<Long> heldSuperiors = new HashSet<>();
        for (DynamicObject record : select("id", superiors)) {
            heldSuperiors.add(record.getLong("id"));
        }
        int saved = 0;
        for (Position position : positions) {
            String number = position.getNumber();
            String message = null;
            if (number == null || number.trim().isEmpty()) {
                message = "Position " + position.getId() + " has no number";
            } else if (position.getName() == null || isBlank(position.getName().getLocaleValue())) {
                message = "Position " + number + " has no name";
            } else if (position.getDptId() == 0L) {
                message = "Position " + number + " has no department";
            } else {
                Long holder = numbersOfCall.get(number);
                for (DynamicObject other : select("number", Collections.singletonList(number))) {
                    if (other.getLong("id") != position.getId()) {
                        holder = other.getLong("id");
                    }
                }
                if (holder != null && holder != position.getId()) {
                    message = "Position number " + number + " is already used by platform position " + holder;
                }
            }
            if (message != null) {
                result.addErrorInfo(position.getId(), message);
                continue;
            }
            numbersOfCall.put(number, position.getId());
            DynamicObject record = new DynamicObject(Schema.type(ENTITY));
            record.set("id", position.getId());
            record.set("number", number);
            record.set("name", position.getName());
            record.set("dptid", position.getDptId());
            record.set("remarks", position.getRemarks());
            record.set("mainposition", position.isMainPosition());
            record.set("superiorpositionid", heldSuperiors.contains(position.getSuperiorPositionId()) ? position.getSuperiorPositionId() : 0L);
            record.set("enable", position.isEnable());
            Store.save(record);
            saved++;
        }
        LOG.info("[platform positions] addOrUpdatePositions: {} saved, failed: {}", saved, result.getAllErrorOrValidateInfo());
        return result;
    }

    /** Enables the positions; an id the platform does not hold gets a message. */
    public static Map<Long, String> enablePosition(Set<Long> positionIds) {
        return setEnable(positionIds, true);
    }

    /** Disables the positions; an id the platform does not hold gets a message. */
    public static Map<Long, String> disablePosition(Set<Long> positionIds) {
        return setEnable(positionIds, false);
    }

    private static Map<Long, String> setEnable(Set<Long> positionIds, boolean enable) {
        Map<Long, String> messages = new LinkedHashMap<>();
        for (Long id : positionIds) {
            DynamicObject record = Store.find(ENTITY, id);
            if (record == null) {
                messages.put(id, "Platform position " + id + " does not exist");
                continue;
            }
            record.set("enable", enable);
            Store.save(record);
        }
        LOG.info("[platform positions] {} {}, failed: {}", enable ? "enabled" : "disabled", positionIds, messages);
        return messages;
    }

    private static List<DynamicObject> select(String field, Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return Collections.emptyList();
        }
        return Store.select(ENTITY, new QFilter[]{new QFilter(field, "in", values)});
    }

    private static Position toPosition(DynamicObject record) {
        Position position = new Position();
        position.setId(record.getLong("id"));
        position.setNumber(record.getString("number"));
        position.setName(record.getLocaleString("name"));
        position.setDptId(record.getLong("dptid"));
        position.setRemarks(record.getLocaleString("remarks"));
        position.setMainPosition(record.getBoolean("mainposition"));
        position.setSuperiorPositionId(record.getLong("superiorpositionid"));
        position.setEnable(record.getBoolean("enable"));
        return position;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
