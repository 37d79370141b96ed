// Stand-in for the remote agents (other machines): one in-process agent that records every command it is
// sent, keeps the response-time plugins scheduled on it, and answers isEnabled from that record.
package org.hyperic.hq.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.hyperic.util.config.ConfigResponse;

public final class InProcessAgent {

    /** One command as received: where it was sent, over which transport, and what it said. */
    public static final class Received {
        public final String address;
        public final boolean newTransport;
        public final String command;
        public final String id;
        public final Boolean enduser;
        public final String pluginType;
        public final Map<String, String> values;

        Received(String address, boolean newTransport, String command, String id, Boolean enduser,
                 String pluginType, Map<String, String> values) {
            this.address = address;
            this.newTransport = newTransport;
            this.command = command;
            this.id = id;
            this.enduser = enduser;
            this.pluginType = pluginType;
            this.values = values;
        }

        public String toString() {
            return command + "(" + id + ", eu=" + enduser + ") to " + address + (newTransport ? " [new]" : " [legacy]");
        }
    }

    private static final InProcessAgent INSTANCE = new InProcessAgent();

    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> scheduled = ConcurrentHashMap.newKeySet();

    public static InProcessAgent getInstance() {
        return INSTANCE;
    }

    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** A legacy command ("rt:scheduleRt", ...) with its AgentRemoteValue arguments. */
    public AgentRemoteValue command(String address, int port, String command, int version, AgentRemoteValue args)
        throws AgentRemoteException {
        String name = command.startsWith("rt:") ? command.substring(3) : command;
        String eu = args.getValue("enduser");
        boolean enabled = handle(new Received(address + ":" + port, false, name, args.getValue("id"),
            eu == null ? null : Boolean.valueOf(eu), args.getValue("type"), new LinkedHashMap<>(args.getValues())));
        AgentRemoteValue result = new AgentRemoteValue();
        result.setValue("rt.euEnabled", String.valueOf(enabled));
        return result;
    }

    /** A call made through a new-transport proxy, with the method's arguments. */
    public Object invoke(String address, int port, String method, Object[] args) throws AgentRemoteException {
        String id = (String) args[0];
        int euArg = method.equals("unscheduleRt") ? 1 : method.equals("isEnabled") ? 2 : 3;
        Boolean eu = (Boolean) args[euArg];
        String type = method.equals("unscheduleRt") ? null : (String) args[1];
        Map<String, String> values = new LinkedHashMap<>();
        if (args.length > 2 && args[2] instanceof ConfigResponse) {
            values.putAll(((ConfigResponse) args[2]).getConfig());
        }
        boolean enabled = handle(new Received(address + ":" + port, true, method, id, eu, type, values));
        return method.equals("isEnabled") ? Boolean.valueOf(enabled) : null;
    }

    private boolean handle(Received r) throws AgentRemoteException {
        String key = r.address + "|" + r.id + "|" + r.enduser;
        switch (r.command) {
        case "scheduleRt":
        case "reScheduleRt":
            scheduled.add(key);
            break;
        case "unscheduleRt":
            scheduled.remove(key);
            break;
        case "isEnabled":
            break;
        default:
            throw new AgentRemoteException("Unknown command " + r.command);
        }
        received.add(r);
        return scheduled.contains(key);
    }
}
