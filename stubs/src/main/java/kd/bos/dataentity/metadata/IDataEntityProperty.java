// Stand-in of the host platform, for running the plug-ins here.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
