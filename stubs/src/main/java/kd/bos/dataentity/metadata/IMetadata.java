// Stand-in for the host platform's metadata interface (kd.bos.dataentity.metadata.IMetadata).
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
