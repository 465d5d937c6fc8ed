// Stand-in for the host platform's entity-type metadata (kd.bos.dataentity.metadata.IDataEntityType).
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType extends IMetadata {
    DataEntityPropertyCollection getProperties();
}
