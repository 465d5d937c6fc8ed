// Stand-in for the host platform's business-event subscriber: the bus calls handleEvent.
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {
    Object handleEvent(KDBizEvent event);
}
