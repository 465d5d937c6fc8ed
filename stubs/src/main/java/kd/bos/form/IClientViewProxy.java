// Stand-in for the host platform's client view proxy (the channel to the browser side of a form).
package kd.bos.form;

public interface IClientViewProxy {
}
