// Stand-in for the host platform's form plugin interface.
package kd.bos.form.plugin;

public interface IFormPlugin {
}
