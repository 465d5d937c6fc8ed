// Stand-in for the host platform's property of a runtime type. The schema kind ("text", "long",
// "basedata", "entry", ...) decides how DynamicObject stores and converts its values.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private String name;
    private String kind;
    private LocaleString displayName;
    private String refEntity;
    private DynamicObjectType itemType;

    public void init(String name, String kind, String caption, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.displayName = LocaleString.of(caption == null ? name : caption);
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public boolean isDbIgnore() {
        return false;
    }

    @Override
    public void setValueFast(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /** The entity a reference (basedata, user, multi-basedata row) points at, else null. */
    public String getRefEntity() {
        return refEntity;
    }

    /** The row type of an entry or multi-basedata property, else null. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    public boolean isReference() {
        return "basedata".equals(kind) || "user".equals(kind);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulbasedata".equals(kind);
    }
}
