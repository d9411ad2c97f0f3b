package stubs.wsus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Stands in for a WSUS server as the server reaches it: the server has the connector on the WSUS
 * host run its built-in WSUS PowerShell scripts (wsus-get-groups-computers.ps1,
 * wsus-get-update-summaries-per-computer.ps1, wsus-get-updates.ps1) and reads the JSON each one
 * prints (the connector hands it back as a file). This stand-in holds computer target groups (with
 * their subgroups), computers, downstream (replica) servers and updates, and answers a script run
 * with what that script would print from them; the
 * "targetGroups" argument ("\"A,B\"") narrows the groups and computers to the named groups, their
 * subgroups and the computers in them. It keeps no per-computer update states, so the update
 * summaries are empty. Scripts it does not know end with exit code 1.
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
        final List<String> groups;

        Computer(String fullDomainName, String ip, String os, List<String> groups) {
            this.fullDomainName = fullDomainName;
            this.ip = ip;
            this.os = os;
            this.groups = groups;
        }
    }

    private final String serverId = UUID.randomUUID().toString();
    private final Map<String, Group> groups = new LinkedHashMap<>();
    private final List<Computer> computers = new ArrayList<>();
    private final List<String> updates = new ArrayList<>();
    private final List<String> replicas = new ArrayList<>();

    /** Adds a target group, under the named parent group (or at the top when null); returns its id. */
    public synchronized String addGroup(String name, String parentName) {
        Group group = new Group(name);
        groups.put(group.id, group);
        if (parentName != null) {
            byName(parentName).subGroups.add(group.id);
        }
        return group.id;
    }

    /** Adds a computer in the named groups; returns its id. */
    public synchronized String addComputer(String fullDomainName, String ip, String osDescription, String... groupNames) {
        List<String> ids = Arrays.stream(groupNames).map(name -> byName(name).id).collect(Collectors.toList());
        Computer computer = new Computer(fullDomainName, ip, osDescription, ids);
        computers.add(computer);
        return computer.id;
    }

    /** Adds a downstream (replica) server of this WSUS server by its full domain name; returns its id. */
    public synchronized String addReplica(String fullDomainName) {
        String id = UUID.randomUUID().toString();
        replicas.add("{\"Id\":" + quote(id) + ",\"FullDomainName\":" + quote(fullDomainName) + ",\"LastSyncTime\":\"\""
                + ",\"ParentServerId\":" + quote(serverId) + ",\"LastRollupTime\":\"\"}");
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

    /** Answers a run of a command line: a script of the WSUS host and its arguments. */
    public synchronized ScriptRun run(String commandLine) {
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
            default:
                return new ScriptRun(1, "The WSUS stand-in does not know the script " + script);
        }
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
                        + ",\"LastReportedInventoryTime\":" + now + ",\"ParentServerId\":" + quote(serverId) + ",\"TargetingMode\":\"Client\"}")
                .collect(Collectors.joining(","));
        return "{\"Computers\":[" + computersJson + "],\"Groups\":[" + groupsJson + "],\"Replicas\":[" + String.join(",", replicas) + "]}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
