/*
 * Does the host's part for one start of the module: loads a data file into the stand-in store,
 * sets the request context, runs a scheduled task (execute) or an event consumer (handleEvent with
 * the event source read from a file), then prints the return value and the records the run saved,
 * changed or deleted.
 *
 * Usage: HostExample <data.json> <task class>
 *        HostExample <data.json> <consumer class> <event.json>
 */
package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import standin.DataLoader;
import standin.Store;

public class HostExample {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("Usage: HostExample <data.json> <task class> | <consumer class> <event.json>");
            System.exit(2);
        }
        DataLoader.load(args[0]);
        RequestContext.get().setCurrUserId(Long.getLong("user", 1L));
        Object start = Class.forName(args[1]).getDeclaredConstructor().newInstance();
        Object before = Store.snapshot();
        Object result;
        if (start instanceof AbstractTask) {
            ((AbstractTask) start).execute(RequestContext.get(), new HashMap<>());
            result = "(execute returns nothing)";
        } else if (start instanceof IEventServicePlugin) {
            String source = new String(Files.readAllBytes(Paths.get(args[2])), StandardCharsets.UTF_8);
            result = ((IEventServicePlugin) start).handleEvent(new KDBizEvent(source));
        } else {
            throw new IllegalArgumentException(args[1] + " is neither a task nor an event consumer");
        }
        System.out.println("== returned: " + result);
        System.out.println("== records saved, changed or deleted:");
        Store.changesSince(before).forEach(line -> System.out.println("  " + line));
    }
}
