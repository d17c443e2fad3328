// Stand-in for the host platform (kd.bos): a named-parameter map handed to a dispatched service.
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
