// Stand-in for the host platform (kd.bos): a scheduled task; the start runs it with execute(RequestContext.get(), params).
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    public abstract void execute(RequestContext context, Map<String, Object> map) throws KDException;

    public boolean isSupportReSchedule() {
        return false;
    }
}
