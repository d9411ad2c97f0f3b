package stubs.wsus;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Stands in for a WSUS server as the server reaches it: the server has the connector on the WSUS
 * host run its built-in WSUS PowerShell scripts (wsus-get-groups-computers.ps1,
 * wsus-get-update-summaries-per-computer.ps1, wsus-get-updates.ps1, wsus-computer-group-operations.ps1,
 * wsus-group-operations.ps1) and reads the JSON each one prints (the connector hands it back as a
 * file). This stand-in holds computer target groups (with their subgroups), computers, downstream
 * (replica) servers and updates, and answers a script run with what that script would print from
 * them; the "targetGroups" argument ("\"A,B\"") narrows the groups and computers to the named
 * groups, their subgroups and the computers in them. A computer's ParentServerId is the empty GUID
 * when it syncs with this server directly and the replica's id when it syncs with a replica, as
 * WSUS reports it. The group operations change what it holds: computers are assigned to and
 * removed from groups as computer-ops.json (sent beside the script) asks, and groups are created
 * ("create" and a name) and deleted ("delete" and a group id); a computer left in no group goes
 * to "Unassigned Computers", which it holds from the start, as on WSUS. It keeps no per-computer
 * update states, so the update summaries are empty. Scripts it does not know end with exit code 1.
 *
 * The connector's side of the conversation (taking the script from the long poll, reporting the
 * result file, uploading it when asked) is played by whoever uses it, e.g. a test over MockMvc.
 */
public class WsusStandIn {

    /** What a script run leaves: its exit code and what it printed. */
    public static final class ScriptRun {
        public final int exitCode;
        public final String output;

        ScriptRun(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private static final class Group {
        final String id = UUID.randomUUID().toString();
        final String name;
        final List<String> subGroups = new ArrayList<>();

        Group(String name) {
            this.name = name;
        }
    }

    private static final class Computer {
        final String id = UUID.randomUUID().toString();
        final String fullDomainName;
        final String ip;
        final String os;
        final String parentServerId;
        final List<String> groups;

        Computer(String fullDomainName, String ip, String os, String parentServerId, List<String> groups) {
            this.fullDomainName = fullDomainName;
            this.ip = ip;
            this.os = os;
            this.parentServerId = parentServerId;
            this.groups = groups;
        }
    }

    /** The parent server id WSUS reports for what syncs with itself directly. */
    private static final String EMPTY_GUID = "00000000-0000-0000-0000-000000000000";
    private static final String UNASSIGNED = "Unassigned Computers";
    private static final ObjectMapper JSON = new ObjectMapper();

    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Computer> computers = new ArrayList<>();
    private final List<String> updates = new ArrayList<>();
    private final List<String> replicas = new ArrayList<>();
    /** WSUS holds "Unassigned Computers" from the start, under one id. */
    private final String unassigned = addGroup(UNASSIGNED, null);

    /** Adds a target group, under the named parent group (or at the top when null); returns its id. */
    public synchronized String addGroup(String name, String parentName) {
        Group group = new Group(name);
        groups.put(group.id, group);
        if (parentName != null) {
            byName(parentName).subGroups.add(group.id);
        }
        return group.id;
    }

    /** Adds a computer that syncs with this server, in the named groups; returns its id. */
    public synchronized String addComputer(String fullDomainName, String ip, String osDescription, String... groupNames) {
        return addReplicaComputer(EMPTY_GUID, fullDomainName, ip, osDescription, groupNames);
    }

    /** Adds a computer that syncs with the replica of the given id, in the named groups; returns its id. */
    public synchronized String addReplicaComputer(String replicaId, String fullDomainName, String ip, String osDescription, String... groupNames) {
        List<String> ids = Arrays.stream(groupNames).map(name -> byName(name).id).collect(Collectors.toCollection(ArrayList::new));
        Computer computer = new Computer(fullDomainName, ip, osDescription, replicaId, ids);
        computers.add(computer);
        return computer.id;
    }

    /** Adds a downstream (replica) server of this WSUS server by its full domain name; returns its id. */
    public synchronized String addReplica(String fullDomainName) {
        String id = UUID.randomUUID().toString();
        replicas.add("{\"Id\":" + quote(id) + ",\"FullDomainName\":" + quote(fullDomainName) + ",\"LastSyncTime\":\"\""
                + ",\"ParentServerId\":" + quote(EMPTY_GUID) + ",\"LastRollupTime\":\"\"}");
        return id;
    }

    /** Adds an update (a KB article number; the update it supersedes, or null); returns its id. */
    public synchronized String addUpdate(String title, String classification, String kbArticle, String supersedes) {
        String id = UUID.randomUUID().toString();
        updates.add("{\"updateId\":" + quote(id) + ",\"revisionNumber\":1,\"title\":" + quote(title) + ",\"classification\":"
                + quote(classification) + ",\"kbArticles\":[" + quote(kbArticle) + "],\"products\":[\"Windows Server 2019\"]"
                + ",\"productFamilies\":[\"Windows\"],\"supersededBy\":[]}");
        if (supersedes != null) {
            for (int i = 0; i < updates.size(); i++) {
                if (updates.get(i).contains("\"updateId\":" + quote(supersedes))) {
                    String update = updates.get(i);
                    updates.set(i, update.contains("\"supersededBy\":[]") ? update.replace("\"supersededBy\":[]", "\"supersededBy\":[" + quote(id) + "]")
                            : update.replace("\"supersededBy\":[", "\"supersededBy\":[" + quote(id) + ","));
                }
            }
        }
        return id;
    }

    /**
     * Answers a run of a command line: a script of the WSUS host and its arguments, with the files
     * sent beside the script (by name).
     */
    public synchronized ScriptRun run(String commandLine, Map<String, String> files) {
        String[] parts = commandLine.trim().split("\\s+", 2);
        String script = parts[0].replaceFirst("^.*[/\\\\]", "");
        String arguments = parts.length > 1 ? parts[1] : "";
        switch (script) {
            case "wsus-get-groups-computers.ps1":
                return new ScriptRun(0, groupsAndComputers(targetGroups(arguments)));
            case "wsus-get-updates.ps1":
                return new ScriptRun(0, "[" + String.join(",", updates) + "]");
            case "wsus-get-update-summaries-per-computer.ps1":
                return new ScriptRun(0, "{\"computers\":[]}");
            case "wsus-computer-group-operations.ps1":
                return computerGroupOperations(files.get("computer-ops.json"));
            case "wsus-group-operations.ps1":
                return groupOperation(arguments);
            default:
                return new ScriptRun(1, "The WSUS stand-in does not know the script " + script);
        }
    }

    /**
     * Assigns computers to groups and removes them from groups as the operations ask
     * ({"groups":[{"uid":..,"assign":[{"uid":..}],"unassign":[..]}]}); prints them back with a
     * status (and a message where one failed) per computer and overall. A group it does not hold
     * ends the run with exit code 1, the operations printed back as they came.
     */
    private ScriptRun computerGroupOperations(String operationsJson) {
        JsonNode operations = null;
        try {
            if (operationsJson == null) {
                throw new IllegalStateException("Cannot find path 'computer-ops.json' because it does not exist.");
            }
            operations = JSON.readTree(operationsJson);
            int failed = 0;
            ArrayNode groupsDone = JSON.createArrayNode();
            for (JsonNode operation : operations.path("groups")) {
                Group group = byId(operation.path("uid").asText());
                ObjectNode done = groupsDone.addObject().put("uid", operation.path("uid").asText());
                for (String op : new String[] {"assign", "unassign"}) {
                    ArrayNode items = done.putArray(op);
                    for (JsonNode target : operation.path(op)) {
                        String uid = target.path("uid").asText();
                        ObjectNode item = items.addObject().put("uid", uid).put("status", "READY");
                        Computer computer = computers.stream().filter(c -> c.id.equalsIgnoreCase(uid)).findFirst().orElse(null);
                        if (computer == null) {
                            item.put("status", "UPDATE_FAILED").put("message", "No computer target with the id " + uid);
                            failed++;
                        } else if (op.equals("assign")) {
                            assign(computer, group);
                        } else {
                            remove(computer, group.id);
                        }
                    }
                }
            }
            ObjectNode result = JSON.createObjectNode().put("status", failed == 0 ? "READY" : "UPDATE_FAILED")
                    .put("message", failed + " operation(s) failed");
            result.set("groups", groupsDone);
            return new ScriptRun(0, result.toString());
        } catch (Exception e) {
            ObjectNode result = JSON.createObjectNode().put("status", "UPDATE_FAILED").put("message", e.getMessage());
            result.set("groups", operations == null ? JSON.createArrayNode() : operations.path("groups"));
            return new ScriptRun(1, result.toString());
        }
    }

    /**
     * Creates a group at the top ("create" and its name) or deletes one with its subgroups
     * ("delete" and its id); prints the action, the group's name and id, the status (READY,
     * DELETED, or CREATE_FAILED / DELETE_FAILED with exit code 1) and a message.
     */
    private ScriptRun groupOperation(String arguments) {
        String[] args = arguments.trim().isEmpty() ? new String[0] : arguments.trim().split("\\s+", 2);
        String action = args.length > 0 ? args[0] : "none";
        String name = (args.length > 1 ? args[1].trim() : "none").replaceAll("^\"+|\"+$", "");
        ObjectNode result = JSON.createObjectNode().put("action", action).put("name", name).put("uid", name)
                .put("status", action.toUpperCase(Locale.ROOT) + "_FAILED").put("message", "");
        try {
            switch (action.toLowerCase(Locale.ROOT)) {
                case "create":
                    if (groups.values().stream().anyMatch(g -> g.name.equalsIgnoreCase(name))) {
                        throw new IllegalStateException("A computer target group with the name " + name + " already exists");
                    }
                    result.put("uid", addGroup(name, null)).put("status", "READY");
                    break;
                case "delete":
                    Group group = byId(name);
                    result.put("name", group.name);
                    delete(group);
                    result.put("status", "DELETED");
                    break;
                default:
                    throw new IllegalArgumentException("Unknown action " + action);
            }
            return new ScriptRun(0, result.toString());
        } catch (RuntimeException e) {
            return new ScriptRun(1, result.put("message", e.getMessage()).toString());
        }
    }

    /** Puts the computer in the group; it leaves "Unassigned Computers". */
    private void assign(Computer computer, Group group) {
        if (!computer.groups.contains(group.id)) {
            computer.groups.add(group.id);
        }
        if (!group.id.equals(unassigned)) {
            computer.groups.remove(unassigned);
        }
    }

    /** Takes the computer out of the group; left in none, it goes to "Unassigned Computers". */
    private void remove(Computer computer, String groupId) {
        computer.groups.remove(groupId);
        if (computer.groups.isEmpty()) {
            computer.groups.add(unassigned);
        }
    }

    private void delete(Group group) {
        new ArrayList<>(group.subGroups).forEach(sub -> delete(groups.get(sub)));
        groups.remove(group.id);
        groups.values().forEach(g -> g.subGroups.remove(group.id));
        computers.stream().filter(c -> c.groups.contains(group.id)).forEach(c -> remove(c, group.id));
    }

    private Group byId(String id) {
        return groups.values().stream().filter(g -> g.id.equalsIgnoreCase(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No computer target group with the id " + id));
    }

    private Group byName(String name) {
        return groups.values().stream().filter(g -> g.name.equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no group " + name));
    }

    /** The groups the argument names, with their subgroups; all groups when it names none. */
    private Set<String> targetGroups(String arguments) {
        String names = arguments == null ? "" : arguments.replace("\"", "").trim();
        if (names.isEmpty()) {
            return new LinkedHashSet<>(groups.keySet());
        }
        Set<String> result = new LinkedHashSet<>();
        for (String name : names.split(",")) {
            groups.values().stream().filter(g -> g.name.equals(name.trim())).forEach(g -> addWithSubGroups(g.id, result));
        }
        return result;
    }

    private void addWithSubGroups(String id, Set<String> result) {
        if (result.add(id)) {
            groups.get(id).subGroups.forEach(sub -> addWithSubGroups(sub, result));
        }
    }

    private String groupsAndComputers(Set<String> target) {
        long now = System.currentTimeMillis();
        String groupsJson = target.stream().map(groups::get).map(g -> "{\"Id\":" + quote(g.id) + ",\"Name\":" + quote(g.name)
                + ",\"SubGroups\":[" + g.subGroups.stream().filter(target::contains).map(WsusStandIn::quote).collect(Collectors.joining(","))
                + "]}").collect(Collectors.joining(","));
        String computersJson = computers.stream().filter(c -> c.groups.stream().anyMatch(target::contains))
                .map(c -> "{\"Id\":" + quote(c.id) + ",\"GroupId\":[" + c.groups.stream().filter(target::contains).map(WsusStandIn::quote)
                        .collect(Collectors.joining(",")) + "],\"IPAddress\":" + quote(c.ip) + ",\"OSDescription\":" + quote(c.os)
                        + ",\"FullDomainName\":" + quote(c.fullDomainName) + ",\"OSFamily\":\"Windows\",\"OSArchitecture\":\"AMD64\""
                        + ",\"LastReportedStatusTime\":" + now + ",\"LastSyncTime\":" + now + ",\"LastSyncResult\":\"Succeeded\""
                        + ",\"LastReportedInventoryTime\":" + now + ",\"ParentServerId\":" + quote(c.parentServerId) + ",\"TargetingMode\":\"Client\"}")
                .collect(Collectors.joining(","));
        return "{\"Computers\":[" + computersJson + "],\"Groups\":[" + groupsJson + "],\"Replicas\":[" + String.join(",", replicas) + "]}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
